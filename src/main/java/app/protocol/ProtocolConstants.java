/*
 * Groups protocol values behind one static instance: three field names taken from MessageId's
 * toString, a fixed text prefix and a numeric size limit.
 */
package app.protocol;

import com.calderex.vt.sdk.shared.enums.MessageId;

public final class ProtocolConstants {
  public static final ProtocolConstants instance = new ProtocolConstants();

  public static final String payloadName = MessageId.PAYLOAD.toString();
  public static final String ivName = MessageId.IV.toString();
  public static final String idName = MessageId.ID.toString();

  public static final String prefix = "NEXIA2A_";
  public static final int sizeLimit = 240;

}

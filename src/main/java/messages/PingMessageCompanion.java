/*
 * Returns the shared PingMessageSerializer instance, typed to encode and decode PingMessage.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class PingMessageCompanion {
   public final KSerializer<PingMessage> serializer() {
      return PingMessageSerializer.INSTANCE;
   }
}

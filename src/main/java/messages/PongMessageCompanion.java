/*
 * Returns the shared PongMessageSerializer instance, typed to encode and decode PongMessage.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class PongMessageCompanion {
   public final KSerializer<PongMessage> serializer() {
      return PongMessageSerializer.INSTANCE;
   }
}

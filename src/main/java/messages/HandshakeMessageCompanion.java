/*
 * Returns the shared HandshakeMessageSerializer instance as an untyped KSerializer.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class HandshakeMessageCompanion {
   public final KSerializer serializer() {
      return HandshakeMessageSerializer.INSTANCE;
   }
}

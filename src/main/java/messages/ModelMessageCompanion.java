/*
 * Returns the shared ModelMessageSerializer instance as an untyped KSerializer.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class ModelMessageCompanion {
   public final KSerializer serializer() {
      return ModelMessageSerializer.INSTANCE;
   }
}

/*
 * Returns the shared ErrorMessageSerializer instance, typed to encode and decode ErrorMessage.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class ErrorMessageCompanion {
   public final KSerializer<ErrorMessage> serializer() {
      return ErrorMessageSerializer.INSTANCE;
   }
}

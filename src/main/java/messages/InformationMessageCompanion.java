/*
 * Returns the shared InformationMessageSerializer instance as an untyped KSerializer.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class InformationMessageCompanion {
   public final KSerializer serializer() {
      return InformationMessageSerializer.INSTANCE;
   }
}

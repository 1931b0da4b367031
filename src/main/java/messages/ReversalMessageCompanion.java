/*
 * Returns the shared ReversalMessageSerializer instance as an untyped KSerializer.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class ReversalMessageCompanion {
   public final KSerializer serializer() {
      return ReversalMessageSerializer.INSTANCE;
   }
}

/*
 * Returns the shared LaunchMessageSerializer instance as an untyped KSerializer.
 */
package messages;

import kotlinx.serialization.KSerializer;

public final class LaunchMessageCompanion {
   public final KSerializer serializer() {
      return LaunchMessageSerializer.INSTANCE;
   }
}

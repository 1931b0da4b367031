/*
 * Serializable reply holding an int random and two millisecond epochs. On decoding, random and
 * epochPing are required, while epochPong defaults to the current clock when absent. Encoding
 * always writes the first two and leaves out epochPong only when it equals the clock reading taken
 * at that moment.
 */
package messages;

import java.time.Instant;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class PongMessage {
   public final int random;
   public final long epochPing;
   public final long epochPong;
   @NotNull
   public static final PongMessageCompanion Companion = new PongMessageCompanion();

   @Override
   public final boolean equals(Object other) {
      if (other instanceof PongMessage && ((PongMessage)other).random == this.random && ((PongMessage)other).epochPing == this.epochPing && ((PongMessage)other).epochPong == this.epochPong) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      int result = this.random;
      // For example, random 1, epochPing 0 and epochPong 0 hash to (31 * 1 + 0) * 31 + 0 = 961.
      result = 31 * result + Long.hashCode(this.epochPing);
      return 31 * result + Long.hashCode(this.epochPong);
   }

   @Override
   @NotNull
   public final String toString() {
      return "PongMessage(random=" + this.random + ", epochPing=" + this.epochPing + ", epochPong=" + this.epochPong + ')';
   }

   public static final void write$Self(@NotNull PongMessage self, @NotNull CompositeEncoder output, @NotNull PluginGeneratedSerialDescriptor serialDesc) {
      // random and epochPing have no default, so both are written unconditionally.
      output.encodeIntElement(serialDesc, 0, self.random);
      output.encodeLongElement(serialDesc, 1, self.epochPing);
      // epochPong is skipped only if the encoder declines defaults and the value equals the
      // current millisecond, as with a message created and encoded within the same millisecond.
      if (output.shouldEncodeElementDefault(serialDesc, 2) || self.epochPong != Instant.now().toEpochMilli()) {
         output.encodeLongElement(serialDesc, 2, self.epochPong);
      }

   }

   /**
    * Builds a message directly from the given values, applying no defaults.
    */
   public PongMessage(int random, long epochPing, long epochPong) {
      this.random = random;
      this.epochPing = epochPing;
      this.epochPong = epochPong;
   }

   // Deserialization constructor; random and epochPing are required, epochPong defaults to now
   public PongMessage(int seen1, int random, long epochPing, long epochPong) {
      // Mask 3 tests bits 0 and 1. For seen1 = 5, 5 & 3 = 1, so it throws for the missing
      // epochPing; seen1 = 3 passes and epochPong becomes the current time.
      if (3 != (seen1 & 3)) {
         PluginExceptionsKt.throwMissingFieldException(seen1, 3, PongMessageSerializer.INSTANCE.getDescriptor());
      }
      this.random = random;
      this.epochPing = epochPing;
      if (4 != (seen1 & 4)) {
         this.epochPong = Instant.now().toEpochMilli();
      } else {
         this.epochPong = epochPong;
      }
   }
}

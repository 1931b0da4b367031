/*
 * Serializable ping carrying an int random and a millisecond epoch, whose defaults are a fresh
 * random int and the current clock. write$Self leaves a field out only when it matches a freshly
 * computed default. The deserialization constructor fills absent fields with new defaults instead
 * of failing.
 */
package messages;

import java.time.Instant;

import kotlin.random.Random;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class PingMessage {
   public final int random;
   public final long epoch;
   @NotNull
   public static final PingMessageCompanion Companion = new PingMessageCompanion();

   @Override
   public final boolean equals(Object other) {
      if (other instanceof PingMessage && ((PingMessage)other).random == this.random && ((PingMessage)other).epoch == this.epoch) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Standard 31-multiplier combination; for example, random 1 and epoch 0 hash to 31 * 1 + 0 =
      // 31.
      int result = this.random;
      return 31 * result + Long.hashCode(this.epoch);
   }

   @Override
   @NotNull
   public final String toString() {
      return "PingMessage(random=" + this.random + ", epoch=" + this.epoch + ')';
   }

   public static final void write$Self(@NotNull PingMessage self, @NotNull CompositeEncoder output, @NotNull PluginGeneratedSerialDescriptor serialDesc) {
      // The default is a new random int drawn at this moment, so random is skipped only when the
      // encoder declines defaults and that draw happens to equal it.
      if (output.shouldEncodeElementDefault(serialDesc, 0) || self.random != Random.Default.nextInt()) {
         output.encodeIntElement(serialDesc, 0, self.random);
      }

      // Likewise, epoch is skipped only when it equals the clock read now, as with a ping built
      // and encoded within the same millisecond.
      if (output.shouldEncodeElementDefault(serialDesc, 1) || self.epoch != Instant.now().toEpochMilli()) {
         output.encodeLongElement(serialDesc, 1, self.epoch);
      }

   }

   // Deserialization constructor; missing fields in seen1 fall back to their defaults
   public PingMessage(int seen1, int random, long epoch) {
      // For example, seen1 = 2 means only epoch was decoded: random gets a new random int and
      // epoch keeps the decoded value.
      if (1 != (seen1 & 1)) {
         this.random = Random.Default.nextInt();
      } else {
         this.random = random;
      }

      if (2 != (seen1 & 2)) {
         this.epoch = Instant.now().toEpochMilli();
      } else {
         this.epoch = epoch;
      }

   }
}

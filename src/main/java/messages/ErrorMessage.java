/*
 * Serializable message carrying one NexiError. Equality, hash code and text form all come from
 * that single field, and the deserialization constructor rejects input that lacks it.
 */
package messages;

import com.calderex.vt.sdk.shared.exception.NexiError;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

import org.jetbrains.annotations.NotNull;

@Serializable
public final class ErrorMessage {
   @NotNull
   public static final ErrorMessageCompanion Companion = new ErrorMessageCompanion();
   public final NexiError error;

   @Override
   public final boolean equals(Object other) {
      if (other instanceof ErrorMessage && java.util.Objects.equals(((ErrorMessage)other).error, this.error)) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Uses the error's own hash, so a null error throws NullPointerException here.
      return this.error.hashCode();
   }

   @Override
   public final String toString() {
      return "ErrorMessage(error=" + this.error + ')';
   }

   // Deserialization constructor; bit 0 of seen1 marks the required error field
   public ErrorMessage(int seen1, NexiError error) {
      // For example, seen1 = 0 throws a missing-field exception for mask 1. Both seen1 = 1 and
      // seen1 = 3 pass, because only bit 0 is tested.
      if (1 != (seen1 & 1)) {
         PluginExceptionsKt.throwMissingFieldException(seen1, 1, ErrorMessageSerializer.INSTANCE.getDescriptor());
      }
      this.error = error;
   }
}

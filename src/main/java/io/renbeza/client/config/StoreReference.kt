package io.renbeza.client.config

import io.renbeza.client.ifNotAvailable
import io.renbeza.client.domain.Store

/**
 * A reference to a store by one of the kinds in [StoreReferenceType].
 * @see StoreReferenceType
 */
class StoreReference<T>(val reference: T, val type: StoreReferenceType, val nullable: Boolean) {

   override fun toString(): String {
      return toString(false)
   }

   /**
    * With reference 42 and nullable set, this gives "42?". With includeType it is prefixed by the
    * type and a colon.
    */
   fun toString(includeType: Boolean): String {
      return (if(includeType) "$type:$reference" else "$reference") + if(nullable) "?" else ""
   }

   /**
    * All three fields must match, so the same reference with a different type or nullability is
    * not equal.
    */
   override fun equals(other: Any?) = other is StoreReference<*> && (other === this || (other.reference == reference && other.type == type && other.nullable == nullable))

   /**
    * Hashes the reference only. This stays consistent with equals, which also requires equal
    * references.
    */
   override fun hashCode() = reference?.hashCode() ?: 0

   companion object Factory {

      /**
       * Same as [of] with `nullable` set to `true`.
       * @throws IllegalArgumentException When the provided [reference] does not fit [type].
       */
      @JvmStatic
      fun <T> of(reference: Any, type: StoreReferenceType): StoreReference<T> = of(reference, type, true)

      /**
       * Accepted reference values: a [Store], a [Long] store id, or a [String] acquirer or
       * partner store id.
       * @throws IllegalArgumentException When the provided [reference] does not fit [type].
       */
      @JvmStatic
      fun <T> of(reference: Any, type: StoreReferenceType, nullable: Boolean): StoreReference<T> {

         // Conform reference to given class
         val conformed: Any

         val conformedIsNullable = when (type) {
            // A Store reference is never nullable, whatever nullable was passed.
            StoreReferenceType.STORE -> {
               when (reference) {
                  is Store -> {
                     conformed = reference

                     // Override nullable for store type
                     false
                  }
                  else -> throw IllegalArgumentException("!store: '$reference'")
               }
            }
            StoreReferenceType.STORE_ID -> {
               // Only a Long is accepted. A boxed Int such as 42 is not a Long and is rejected.
               when (reference) {
                  is Long -> {
                     conformed = reference
                     nullable
                  }
                  else -> throw IllegalArgumentException("!store id: '$reference'")
               }
            }
            StoreReferenceType.ACQUIRER_STORE_ID -> {
               when (reference) {
                  is String -> {
                     // The lambda throws, so a string that ClientUtil.ifNotAvailable treats as not
                     // available is rejected.
                     conformed = reference.ifNotAvailable { throw IllegalArgumentException("!acquirer store id") }
                     nullable
                  }
                  else -> throw IllegalArgumentException("!acquirer store id: '$reference'")
               }
            }
            StoreReferenceType.PARTNER_ID -> {
               when (reference) {
                  is String -> {
                     // The lambda throws, so a string that ClientUtil.ifNotAvailable treats as not
                     // available is rejected.
                     conformed = reference.ifNotAvailable { throw IllegalArgumentException("!partner store id") }
                     nullable
                  }
                  else -> throw IllegalArgumentException("!partner store id: '$reference'")
               }
            }
         }

         // The cast is unchecked: T is never compared with type, so a mismatched T fails only
         // where the reference is used.
         return StoreReference(conformed as T, type, conformedIsNullable)
      }

   }

}

package io.renbeza.client.meta.keys

import android.os.Parcel
import java.util.UUID

/** Writes 1 if [value] is true, else 0. */
fun Parcel.writeBoolean(
  value: Boolean?
) = writeInt(if (value == true) 1 else 0)
/** Writes the ordinal of [value]. */
fun <T : Enum<T>> Parcel.writeEnum(
  value: T
) = writeInt(value.ordinal)
/** Does the unboxing for you; null is written as [Int.MIN_VALUE]. */
fun Parcel.writeInteger(
  value: Int?
) = writeInt(value ?: Int.MIN_VALUE)
/** Does the unboxing for you; null is written as [Long.MIN_VALUE]. */
fun Parcel.writeLong(
  value: Long?
) = writeLong(value ?: Long.MIN_VALUE)
/** Writes [value] as a string. */
fun Parcel.writeUuid(
  value: UUID
) = writeString(value.toString())


/** Writes 1 for true, 0 for false and [Int.MIN_VALUE] for null. */
fun Parcel.writeNullableBoolean(
  value: Boolean?
) = writeInt(
    when (value) {
        // These two values and the null marker must stay distinct for readNullableBoolean to
        // round-trip.
        true -> 1
        false -> 0
        else -> Int.MIN_VALUE
    }
)

/** Writes the ordinal of [value], or [Int.MIN_VALUE] for null. */
fun <T : Enum<T>> Parcel.writeNullableEnum(
  value: T?
) = writeInt(value?.ordinal ?: Int.MIN_VALUE)

/**
 * Null is written as a null string. readNullableUuid turns it back into null, but readUuid throws
 * on it.
 */
fun Parcel.writeNullableUuid(
  value: UUID?
) = writeString(value?.toString())

/** Reads a boolean written as 1 for true. */
fun Parcel.readBoolean(): Boolean = readInt() == 1
/**
 * Reads an ordinal and returns the matching constant of [T].
 */
inline fun <reified T : Enum<T>> Parcel.readEnum(): T = T::class.java.enumConstants!![readInt()]
/**
 * Reads a boolean written by [writeNullableBoolean], where [Int.MIN_VALUE] stands for null.
 */
fun Parcel.readNullableBoolean(): Boolean? =
  when (val value = readInt()) {
      // Any value other than 1 and the marker reads as false, so a null passed to writeBoolean
      // (written as 0) comes back false.
      Int.MIN_VALUE -> null
      else -> value == 1
  }
/**
 * Reads an ordinal and returns the matching constant of [T], or null for [Int.MIN_VALUE].
 */
inline fun <reified T : Enum<T>> Parcel.readNullableEnum(): T? =
  when (val enumIndex = readInt())
  {
      // The marker is checked before indexing. Any other index outside the constants throws
      // ArrayIndexOutOfBoundsException.
      Int.MIN_VALUE -> null
      else -> T::class.java.enumConstants?.get(enumIndex)
  }
/**
 * Reads and returns nullable value, where null is represented by [Int.MIN_VALUE].
 */
fun Parcel.readNullableInteger(): Int? =
  when (val value = readInt()) {
      // Int.MIN_VALUE itself cannot round-trip; writeInteger(Int.MIN_VALUE) reads back as null.
      Int.MIN_VALUE -> null
      else -> value
  }
/**
 * Reads and returns nullable value, where null is represented by [Long.MIN_VALUE].
 */
fun Parcel.readNullableLong(): Long? =
  when (val value = readLong()) {
      // Likewise, Long.MIN_VALUE written as a value reads back as null.
      Long.MIN_VALUE -> null
      else -> value
  }
/**
 * Reads and returns a uuid value.
 */
fun Parcel.readUuid(): UUID = UUID.fromString(readString())
/**
 * Reads and returns a nullable uuid value, where null is expressed in absence of a value.
 */
fun Parcel.readNullableUuid(): UUID? = readString()?.let { UUID.fromString(it) }

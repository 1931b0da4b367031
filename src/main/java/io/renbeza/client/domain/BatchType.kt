/*
 * Interns one BatchType per character in a concurrent cache, so equal characters yield the same
 * instance; of(Char) accepts only ASCII digits and letters, and the Int and String overloads
 * reduce their input to one character and delegate to it.
 */
package io.renbeza.client.domain

import io.renbeza.client.fromHexArray
import java.util.concurrent.ConcurrentHashMap

/**
 * Identifies the type of a [Batch] by a single alphanumeric character.
 */
public class BatchType(type: Char) {

    public companion object Types {

        private val cache = ConcurrentHashMap<Char, BatchType>(16, 1F)

        @JvmStatic
        public fun of(type: Char): BatchType {
            // The exclusive bounds ':', '[' and '{' are the characters right after '9', 'Z' and
            // 'z'.
            if ('0' <= type && type < ':' || 'A' <= type && type < '[' || 'a' <= type && type < '{') {
                val map = BatchType.cache
                var value = map[type]
                if (value == null) {
                    value = BatchType(type)
                    // putIfAbsent settles a race: a thread that lost keeps the instance already
                    // stored.
                    val old = map.putIfAbsent(type, value)
                    if (old != null) {
                        value = old
                    }
                }
                return value
            }
            throw IllegalArgumentException("!$type")
        }

        @JvmStatic
        @Deprecated("Does not support batch types over [9].")
        public fun of(type: Int): BatchType {
            // Takes the first hex digit, so 10 gives 'a' but 16 gives '1'.
            return of(Integer.toHexString(type)[0])
        }

        @JvmStatic
        public fun of(type: String?): BatchType? {
            // Only the first character counts, so "AB" gives 'A'.
            return if (type.isNullOrBlank()) null else of(type[0])
        }
    }

    public val type: Char = type

    @Deprecated("Will not support batch types over [9].")
    public val ordinal: Int = try {
        // Any throw from fromHexArray makes the ordinal -1.
        fromHexArray(charArrayOf('0', type))[0].toInt()
    } catch (t: Throwable) {
        -1
    }

    override fun equals(other: Any?): Boolean {
        if (other !is BatchType) return false
        if (other === this) return true
        return type == other.type
    }

    override fun hashCode(): Int {
        return type.code
    }

    override fun toString(): String {
        return type.toString()
    }
}

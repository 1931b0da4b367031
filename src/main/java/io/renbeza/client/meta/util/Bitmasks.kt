package io.renbeza.client.meta.util

/** Packs flags into an int. */
object Bitmasks {

    /** The first flag in the highest of the bits used, for example (true, false, true) gives 0b101. */
    fun toBitmask(vararg flags: Boolean): Int = flags.fold(0) { mask, flag -> (mask shl 1) or (if (flag) 1 else 0) }

}

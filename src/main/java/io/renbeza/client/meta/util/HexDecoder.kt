package io.renbeza.client.meta.util

/** Decodes hex text, two digits a byte. */
object HexDecoder {

    /**
     * The bytes of the hex text [array] as signed ints, as [io.renbeza.client.fromByteArray] gives
     * them (for example "c3" gives -61); with [clobber] the text is cleared. Text of odd length or
     * with a character other than a hex digit throws IllegalArgumentException.
     */
    fun decode(array: CharArray, clobber: Boolean = false): IntArray {
        try {
            require(array.size % 2 == 0) { "!hex: ${array.size}" }
            return IntArray(array.size / 2) { ((digit(array[2 * it]) shl 4) or digit(array[2 * it + 1])).toByte().toInt() }
        } finally {
            if (clobber) ArrayClearer.clear(array)
        }
    }

    private fun digit(c: Char): Int = Character.digit(c, 16).also { require(it >= 0) { "!hex: '$c'" } }

}

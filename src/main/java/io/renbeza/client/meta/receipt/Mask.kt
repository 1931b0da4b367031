/*
 * Pairs an optional mask or pad character with a non-negative width, and parses text forms into
 * it. Parse accepts bare digits, a character followed by digits, or a quoted character followed by
 * digits.
 */
package io.renbeza.client.meta.receipt

class Mask(
    val mask: Char?,
    val width: Int
) {
    /**
     * A negative width fails here with IllegalArgumentException, and parse rethrows that
     * unchanged.
     */
    init { require(width >= 0) { "$width != $mask" } }

    override fun toString() = "${mask ?: "def"}=$width"

    companion object MaskFactory {
        const val DEFAULT_MASK = '*'

        @JvmStatic
        fun create(mask: Char, unmaskedChars: Int) = Mask(mask, unmaskedChars)

        @JvmStatic
        fun widthOnly(unmaskedChars: Int) = Mask(null, unmaskedChars)

        @JvmStatic
        fun parse(charAndWidth: String?): Mask {
            // A null input fails here with NullPointerException, outside the try.
            charAndWidth!!
            return try {
                // For example, "4" gives Mask(null, 4) and "#6" gives Mask('#', 6).
                if (charAndWidth.isDigits()) Mask(null, charAndWidth.toInt()) else {
                    var msk = charAndWidth[0]
                    var off = 1
                    // A quoted mask character, like '*'4.
                    if (msk == '\'' && charAndWidth.length > 3) if (charAndWidth[2] == '\'') {
                        msk = charAndWidth[1]
                        off = 3

                    }
                    Mask(msk, charAndWidth.drop(off).toInt())
                }
            } catch (e: IllegalArgumentException) {
                throw e
            } catch (e: Exception) {
                throw IllegalArgumentException(charAndWidth, e)
            }
        }

        @JvmStatic
        fun padded(pad: Char, width: Int) = Mask(pad, width)

        @JvmStatic
        fun padWidth(width: Int) = Mask(null, width)
    }
}

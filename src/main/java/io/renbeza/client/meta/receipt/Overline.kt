package io.renbeza.client.meta.receipt

/**
 * Overlines a field.
 *
 * @property text overline characters
 */
class Overline(
    @JvmField val text: String
): Decoration("overline", 602), ValueHolder {

    /**
     * Blank text is rejected, and the failure message is the decoration name.
     */
    init { require (!text.isBlank()) { name } }

    override val value get() = text
    override fun toString(): String = "${super.toString()}=$value"
}

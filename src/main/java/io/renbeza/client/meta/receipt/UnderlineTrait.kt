/*
 * Underline decoration, ordered 601, holding text; blank text throws IllegalArgumentException
 * naming the trait.
 */
package io.renbeza.client.meta.receipt

class UnderlineTrait(val text: String) : Decoration(UNDERLINE, 601), ValueHolder {

    init {
        if (text.isBlank()) throw IllegalArgumentException(name)
    }

    override val value get() = text

    override fun toString() = "${super.toString()}=$text"

}

/*
 * Pairs a string with the traits handed to Template; a null input becomes an empty string.
 */
package io.renbeza.client.meta.receipt

import java.util.Objects

class StyledText @JvmOverloads constructor(text: CharSequence? = null, vararg traits: Trait) : Template(*traits) {

    var text = text?.toString() ?: ""

    override fun hashCode() = Objects.hash(text, traits)

    /**
     * Both text and traits must match, so the same text with different traits is unequal.
     */
    override fun equals(other: Any?) = when {
        other !is StyledText -> false
        other === this -> true
        text != other.text -> false
        traits != other.traits -> false
        else -> true
    }

    /**
     * Prints 'abc' with no traits, otherwise 'abc'+ and the trait keys.
     */
    override fun toString() = if (traits.isEmpty()) "'$text'" else "'$text'+${traits.keys}"

}

/*
 * A state key that holds a name and a negation flag, and prints a leading "!" when negated.
 */
package io.renbeza.client.meta.receipt

data class NamedState(
    override val name: String,
    override val isNegated: Boolean
): Style.StateKey {
    val label get() = name
    val isInverted get() = isNegated
    override fun toString(): String = if (isInverted) "!$name" else name
}

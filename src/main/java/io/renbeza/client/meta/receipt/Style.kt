/*
 * A named template of traits that splits its state keys into Flag instances and other states.
 * Equality and hashing use the name, flags, states and traits. State checks go to BlockMatcher.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.Flag
import java.util.Objects

class Style(
    name: String?,
    states: Set<StateKey>,
    vararg traits: Trait
): Template(*traits) {

    constructor(name: String? = null, vararg traits: Trait): this(name, emptySet(), *traits)

    /**
     * A null name becomes DEFAULT_NAME. The name stays mutable, so changing it changes equals and
     * hashCode.
     */
    var name: String = name ?: DEFAULT_NAME

    val flags = states.filterIsInstance<Flag>().toSet()

    val states = states.filterNot { it is Flag }.toSet()

    fun hasState(state: StateKey?) = BlockMatcher.matches(this, state)

    override fun equals(other: Any?): Boolean =
        other is Style && (other === this ||
            name == other.name && flags == other.flags && states == other.states && traits == other.traits)

    override fun hashCode(): Int = Objects.hash(name, flags, states, traits)

    override fun toString(): String {
        // Joins the name, flags, states and trait keys with "+" and leaves out empty sets. For
        // example, a default style with only a NamedState "a" prints DEFAULT+[a].
        val text = if (flags.isEmpty()) {
            if (states.isEmpty()) name else "$name+$states"
        } else if (states.isNotEmpty()) "$name+$flags+$states" else "$name+$flags"
        return if (traits.isEmpty()) text else "$text+${traits.keys}"
    }

    interface StateKey {
        val name: String
        val isNegated: Boolean
    }

    companion object StyleFactory {
        const val DEFAULT_NAME = "DEFAULT"
    }
}

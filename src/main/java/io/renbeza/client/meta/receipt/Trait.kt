/*
 * Base for all receipt traits, each with a name and an order. Sorting uses only the order, but
 * equality and hashing use only the name. Two traits with the same name are therefore equal
 * whatever their order, value or class. Subclasses of Decoration count as styles.
 */
package io.renbeza.client.meta.receipt

import kotlin.math.sign

/** Abstract trait. */
@Suppress("MemberVisibilityCanBePrivate")
abstract class Trait(val name: String, val order: Int, private val unknown: Boolean = false) : Comparable<Trait> {

    /**
     * Gives -1, 0 or 1 from the order difference; for example, 190 against 200 gives -1.
     */
    override fun compareTo(other: Trait) = (order - other.order).sign

    val isNotStyle get() = !isStyle

    val isStyle get() = this is Decoration

    override fun equals(other: Any?) = when {
        other !is Trait -> false
        other === this -> true
        name != other.name -> false
        else -> true
    }

    override fun hashCode() = name.hashCode()

    /**
     * Open so that subclasses can report themselves unknown regardless of the constructor flag.
     */
    open val isUnknown get() = unknown

    /**
     * Unknown traits print as "!name", other non-style traits as "(name)", and decorations as the
     * bare name.
     */
    override fun toString() = when {
        isUnknown -> "!$name"
        isNotStyle -> "($name)"
        else -> name
    }

    companion object {

        const val FORMAT = "format"
        const val PAD_START = "padstart"
        const val PAD_END = "padend"
        const val MASK_START = "maskstart"
        const val MASK_END = "maskend"
        const val SPLIT = "split"
        const val FILL = "fill"
        const val BOLD = "bold"
        const val ITALIC = "italic"
        const val LARGE = "large"
        const val SMALL = "small"
        const val UPPERCASE = "uppercase"
        const val LOWERCASE = "lowercase"
        const val OVERLINE = "overline"
        const val UNDERLINE = "underline"
        const val LEFT = "left"
        const val RIGHT = "right"
        const val CENTRE = "centre"
        const val VAR = "var"
        const val EVAL = "eval"
        const val FUN = "fun"
        const val UNKNOWN = "unknown"
        const val LOCALE = "locale"
        const val REMOVE = "remove"
        const val EXCLUDE = "exclude"
        const val INCLUDE = "include"
        const val OPTIONAL = "optional"
        const val MANDATORY = "mandatory"
        const val DEFAULT = "default"
        const val MERGE = "merge"

    }

}

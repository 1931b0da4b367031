/*
 * Holds an optional integer size plus merge and strict flags as the eval trait.
 */
package io.renbeza.client.meta.receipt

/**
 * Evaluates the value.
 */
class Eval(
    @JvmField val size: Int? = null,
    val merge: Boolean = false,
    val strict: Boolean = false
): Trait("eval", 700), ValueHolder {
    /**
     * A width that is not a whole number gives a null size.
     */
    constructor(width: String?, merge: Boolean = false, strict: Boolean = false) : this(width?.toIntOrNull(), merge, strict)

    override val value get() = size
    override fun toString() = super.toString() + if(size == null) "" else "=$size"
}

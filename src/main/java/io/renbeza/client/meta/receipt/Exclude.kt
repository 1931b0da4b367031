/*
 * Wraps a selector as the exclude trait. Each secondary constructor builds that selector through a
 * Selector factory method, from a selector string, from names combined by AND or OR, or from one
 * named field.
 */
package io.renbeza.client.meta.receipt

/**
 * Exclusion given by the [selector].
 *
 * @see Selector
 * @property selector line selector
 */
class Exclude(
    @JvmField val selector: Selector
): Trait("exclude", 11), ValueHolder {

    @JvmOverloads
    constructor(
        regex: String
    ): this(Selector.parse(regex))

    /**
     * The names here are never negated; the overload that takes isNegated sets that.
     */
    @JvmOverloads
    constructor(
        regex: String,
        operation: CompositeSelector.Operation,
        vararg names: String
    ) : this(Selector.combineNegated(regex, operation, false, *names))

    @JvmOverloads
    constructor(
        regex: String,
        operation: CompositeSelector.Operation,
        isNegated: Boolean,
        vararg names: String
    ) : this(Selector.combineNegated(regex, operation, isNegated, *names))

    @JvmOverloads
    constructor(
        regex: String,
        name: String,
        isNegated: Boolean = false
    ) : this(Selector.namedNegated(regex, name, isNegated))

    override val value get() = selector
    override fun toString(): String = "${super.toString()}=$selector"
}

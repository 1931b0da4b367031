/*
 * Wraps a Selector as the include trait, ordered 12, and exposes it as the holder's value. Each
 * secondary constructor builds that Selector through Selector.FACTORY from a pattern string,
 * optionally combined with names.
 */
package io.renbeza.client.meta.receipt

class IncludeTrait(val matcher: Selector) : Trait("include", 12), ValueHolder {

    override val value get() = matcher

    override fun toString() = "${super.toString()}=$matcher"

    constructor(regex: String) : this(Selector.FACTORY.parse(regex))

    constructor(
        regex: String,
        operation: CompositeSelector.Operation,
        negated: Boolean,
        vararg names: String
    ) : this(Selector.FACTORY.combineNegated(regex, operation, negated, *names))

    /**
     * Same as the negated form, with negated fixed to false.
     */
    constructor(regex: String, operation: CompositeSelector.Operation, vararg names: String) :
        this(Selector.FACTORY.combineNegated(regex, operation, false, *names))

    @JvmOverloads
    constructor(regex: String, name: String, negated: Boolean = false) : this(Selector.FACTORY.namedNegated(regex, name, negated))

}

package io.renbeza.client.meta.receipt

/**
 * Pad the end of a value.
 *
 * @param spec the pad character and width
 */
class PadEnd(
    @JvmField val spec: Mask
): Trait("padend", 201), ValueHolder {
    @JvmOverloads
    constructor(pad: Char, width: Int) : this(Mask.padded(pad, width))
    constructor(width: Int) : this(Mask.padWidth(width))
    /**
     * The string form goes through Mask.parse: "'.'10" gives pad '.' and width 10.
     */
    constructor(padAndWidth: String?) : this(Mask.parse(padAndWidth))

    override val value get() = spec
    override fun toString(): String = "${super.toString()}=$spec"
}

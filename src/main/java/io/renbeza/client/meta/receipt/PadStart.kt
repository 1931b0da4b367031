package io.renbeza.client.meta.receipt

/**
 * Pad the start of a value.
 *
 * @param spec the pad character and width
 */
class PadStart(
    @JvmField val spec: Mask
): Trait("padstart", 200), ValueHolder {
    @JvmOverloads
    constructor(pad: Char, width: Int) : this(Mask.padded(pad, width))
    constructor(width: Int) : this(Mask.padWidth(width))
    /**
     * The string form goes through Mask.parse: "12" gives width 12 with no pad character.
     */
    constructor(padAndWidth: String?) : this(Mask.parse(padAndWidth))

    override val value get() = spec
    override fun toString(): String = "${super.toString()}=$spec"
}

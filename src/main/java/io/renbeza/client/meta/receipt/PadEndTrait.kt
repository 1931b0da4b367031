package io.renbeza.client.meta.receipt

/**
 * Order 191 places it directly after maskstart (190).
 */
class PadEndTrait(val masker: Mask) : Trait("padend", 191), ValueHolder {

    override val value get() = masker

    override fun toString() = "${super.toString()}=$masker"

    constructor(mask: Char, unmaskedSize: Int) : this(Mask.FACTORY.mask(mask, unmaskedSize))

    constructor(unmaskedSize: Int) : this(Mask.FACTORY.mask(unmaskedSize))

    /**
     * The string may be null; Mask.FACTORY handles parsing it.
     */
    constructor(maskAndUnmaskedSize: String?) : this(Mask.FACTORY.mask(maskAndUnmaskedSize))

}

package io.renbeza.client.meta.receipt

/**
 * Order 190 places it before padstart (200) and padend (201).
 */
class MaskStartTrait(val masker: Mask) : Trait("maskstart", 190), ValueHolder {

    override val value get() = masker

    override fun toString() = "${super.toString()}=$masker"

    constructor(mask: Char, unmaskedSize: Int) : this(Mask.create(mask, unmaskedSize))

    constructor(unmaskedSize: Int) : this(Mask.widthOnly(unmaskedSize))

    /**
     * The string may be null; Mask.parse handles parsing it.
     */
    constructor(maskAndUnmaskedSize: String?) : this(Mask.parse(maskAndUnmaskedSize))

}

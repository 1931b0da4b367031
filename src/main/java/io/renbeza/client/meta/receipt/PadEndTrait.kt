/*
 * Holds a Mask under the trait name "maskend" with order 191. The secondary constructors build the
 * Mask from a character and size, a size alone, or a nullable string.
 */
package io.renbeza.client.meta.receipt

class PadEndTrait(val masker: Mask) : Trait("maskend", 191), ValueHolder {

    override val value get() = masker

    override fun toString() = "${super.toString()}=$masker"

    constructor(mask: Char, unmaskedSize: Int) : this(Mask.create(mask, unmaskedSize))

    constructor(unmaskedSize: Int) : this(Mask.widthOnly(unmaskedSize))

    /**
     * The string may be null; Mask.parse handles parsing it.
     */
    constructor(maskAndUnmaskedSize: String?) : this(Mask.parse(maskAndUnmaskedSize))

}

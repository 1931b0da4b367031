package io.renbeza.client.transaction

/**
 * A way of tipping supported by the Renbeza app (see Capabilities.supportedTippingVariants).
 *
 * @param name the name the Renbeza app knows the variant by.
 * @param total whether the card holder gives the total amount rather than the tip.
 * @param beforeTap whether the tip is chosen before the card is tapped.
 * @param unknown whether this SDK does not know the variant.
 */
class TippingVariant @JvmOverloads constructor(
    val name: String,
    val total: Boolean,
    val beforeTap: Boolean,
    val unknown: Boolean = false
) {

    /** Variants are identified by their name. */
    override fun equals(other: Any?): Boolean = other is TippingVariant && name == other.name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

}

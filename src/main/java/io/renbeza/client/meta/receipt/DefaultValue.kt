package io.renbeza.client.meta.receipt

/**
 * A default value.
 *
 * @property text default value
 */
class DefaultValue(
    @JvmField val text: String
): Trait("default", 100), ValueHolder {

    /**
     * The text is kept as given; no blank check is made, unlike Overline.
     */
    override val value get() = text
    override fun toString(): String = "${super.toString()}=$value"
}

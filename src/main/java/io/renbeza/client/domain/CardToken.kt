package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * A card token issued by a payment service provider.
 */
@ShortLived
public interface CardToken {

    /**
     * The token within this instance.
     */
    public val token: String

    /**
     * Token emitter.
     */
    public val provider: PaymentServiceProvider

    /**
     * The emitter as of [provider].
     */
    public val paymentServiceProvider: PaymentServiceProvider get() = provider

    override fun hashCode(): Int
    override fun toString(): String
    /**
     * Plain equals is the one hashCode must agree with. The ignoreCase overload is separate and
     * does not change hashing.
     */
    override fun equals(other: Any?): Boolean

    /**
     * Compares instances, ignoring case if [ignoreCase] is `true`.
     */
    fun equals(other: Any?, ignoreCase: Boolean): Boolean
}

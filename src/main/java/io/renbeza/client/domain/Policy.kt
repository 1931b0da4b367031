package io.renbeza.client.domain

/**
 * Contains processing details for a given policy.
 *
 * @property [processor] the payment processor of this policy, if known.
 * @property [derived] whether this policy is derived.
 */
interface Policy {

    /**
     * The payment processor of this policy, if known.
     */
    val processor: PaymentProcessor?

    /**
     * Whether this policy is derived.
     */
    val derived: Boolean

}

/*
 * SurchargeConfig is a surcharge policy value holding a payment processor, levels for surcharge
 * support and cardholder confirmation, and a flag marking the policy as derived. The secondary
 * constructor accepts Booleans, maps true to FULL and false to NONE, and keeps null as null
 * (unknown).
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.SurchargePolicy
import java.util.Objects

internal class SurchargeConfig(
        override val processor: PaymentProcessor? = null,
        override val supported: ClientCompatibility? = null,
        override val cardHolderConfirmation: ClientCompatibility? = null,
        override val derived: Boolean
) : SurchargePolicy {

    constructor(
            processor: PaymentProcessor?,
            supported: Boolean?,
            cardHolderConfirmation: Boolean? = null,
            derived: Boolean
    ) : this(
            processor,
            supported?.let { if (it) ClientCompatibility.FULL else ClientCompatibility.NONE },
            cardHolderConfirmation?.let { if (it) ClientCompatibility.FULL else ClientCompatibility.NONE },
            derived
    )

    override fun equals(other: Any?): Boolean = when {
        other !is SurchargeConfig -> false
        this === other -> true
        else -> processor == other.processor && derived == other.derived && supported == other.supported && cardHolderConfirmation == other.cardHolderConfirmation
    }

    /**
     * cardHolderConfirmation is left out of the hash; equal objects still hash equally because
     * equals compares a superset of these fields.
     */
    override fun hashCode(): Int = Objects.hash(processor, supported, derived)

    /**
     * Prints the supported level, followed by "*" when the policy is derived, or "unknown" when
     * support is null.
     */
    override fun toString(): String = supported?.let {
        "" + it + if (derived) "*" else ""
    } ?: "unknown"
}

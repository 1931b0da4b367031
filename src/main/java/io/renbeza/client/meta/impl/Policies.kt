/*
 * Builds a terminal's policies from its acquirer terminals and defines the refund policy value.
 * Each builder returns the single terminal's own policy unchanged. Otherwise it constructs a
 * derived policy with a null processor and derived = true. An empty collection also takes this
 * derived path.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.SurchargePolicy
import java.util.Objects

// The policies of a terminal over its acquirer terminals: a single acquirer terminal's own
// policy, else a derived policy without processor whose support combines all of theirs, and
// whose cancellation window is the narrowest of theirs.

internal fun surchargePolicyOf(terminals: Collection<AcquirerTerminal>): SurchargePolicy =
    terminals.singleOrNull()?.surchargePolicy ?: SurchargeConfig(
        null,
        terminals.map { it.surchargePolicy.supported }.combine(),
        terminals.map { it.surchargePolicy.cardHolderConfirmation }.combine(),
        true
    )

internal fun dccPolicyOf(terminals: Collection<AcquirerTerminal>): DccPolicy =
    terminals.singleOrNull()?.dccPolicy ?: DccPolicyImpl(null, terminals.map { it.dccPolicy.supported }.combine(), true)

internal fun loyaltyPolicyOf(terminals: Collection<AcquirerTerminal>): LoyaltyPolicy =
    terminals.singleOrNull()?.loyaltyPolicy ?: LoyaltyPolicyImpl(null, terminals.map { it.loyaltyPolicy.supported }.combine(), true)

/**
 * For refunds it is the linked status that is combined across terminals, not a supported flag.
 */
internal fun refundPolicyOf(terminals: Collection<AcquirerTerminal>): RefundPolicy =
    terminals.singleOrNull()?.refundPolicy ?: RefundPolicyImpl(null, terminals.map { it.refundPolicy.linked }.combine(), true)

/**
 * Deadline and interval take the minimum over only those terminals that set one. For example,
 * intervals of 5 and 10 minutes give 5. If no terminal sets one, the value stays null and does not
 * limit the window. Unlike the support fields of the other policies, latest is combined with
 * combineStrict.
 */
internal fun cancellationPolicyOf(terminals: Collection<AcquirerTerminal>): CancellationPolicy =
    terminals.singleOrNull()?.cancellationPolicy ?: CancellationPolicyImpl(
        null,
        terminals.mapNotNull { it.cancellationPolicy.deadline }.minOrNull(),
        terminals.mapNotNull { it.cancellationPolicy.interval }.minOrNull(),
        terminals.map { it.cancellationPolicy.latest }.combineStrict(),
        true
    )

class RefundPolicyImpl(
    override val processor: PaymentProcessor? = null,
    override val linked: ClientCompatibility? = null,
    override val derived: Boolean
) : RefundPolicy {

    // Requires the exact class and compares processor, linked status and derived flag. hashCode
    // uses the same three fields, so equal policies hash alike.
    override fun equals(other: Any?): Boolean = when {
        other !is RefundPolicyImpl -> false
        this === other -> true
        else -> processor == other.processor && derived == other.derived && linked == other.linked
    }

    override fun hashCode() = Objects.hash(processor, linked, derived)

    /** Like the other policies: "unknown", or the linked status with "*" when derived. */
    override fun toString(): String = linked?.let { "$it${if (derived) "*" else ""}" } ?: "unknown"

}

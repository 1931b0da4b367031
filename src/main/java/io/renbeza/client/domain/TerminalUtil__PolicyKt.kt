@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.InternalRenbezaApi

/**
 * Returns `true` if [supported] is at least [ClientCompatibility.PARTIAL] for a derived policy, or
 * at least [ClientCompatibility.FULL] otherwise. Returns [ifNull] if this policy or [supported] is
 * null.
 */
@InternalRenbezaApi
internal fun Policy?.meetsCompatibility(supported: ClientCompatibility?, ifNull: Boolean = false): Boolean = when {
    // Null is checked first, so both an absent policy and an unknown compatibility yield ifNull.
    // Because ifNull defaults to false, the public helpers below report false for anything unknown
    // rather than throwing.
    supported == null || this == null -> ifNull
    else -> supported >= when (derived) {
        // A derived policy passes at PARTIAL, while a non-derived one needs FULL. For example,
        // PARTIAL gives true when derived is true and false otherwise. This relies on
        // ClientCompatibility ordering PARTIAL below FULL.
        true -> ClientCompatibility.PARTIAL
        else -> ClientCompatibility.FULL
    }
}

/** Returns `true` if the card holder confirmation of this policy is compatible. */
public fun SurchargePolicy?.cardHolderConfirmation(): Boolean = meetsCompatibility(this?.cardHolderConfirmation)

/**
 * Destructuring yields supported, processor and derived, in that order. Reordering these
 * components rebinds existing callers.
 */
public operator fun SurchargePolicy.component1(): ClientCompatibility? = supported

public operator fun SurchargePolicy.component2(): PaymentProcessor? = processor

public operator fun SurchargePolicy.component3(): Boolean = derived

/** Returns `true` if this policy is supported. */
public fun SupportedPolicy?.supported(): Boolean = meetsCompatibility(this?.supported)

/**
 * The first component is linked, not a supported flag as it is on the other policies.
 */
public operator fun RefundPolicy.component1(): ClientCompatibility? = linked

public operator fun RefundPolicy.component2(): PaymentProcessor? = processor

public operator fun RefundPolicy.component3(): Boolean = derived

/** Returns `true` if this policy is linked. */
public fun RefundPolicy?.linked(): Boolean = meetsCompatibility(this?.linked)

public operator fun LoyaltyPolicy.component1(): ClientCompatibility? = supported

public operator fun LoyaltyPolicy.component2(): PaymentProcessor? = processor

public operator fun LoyaltyPolicy.component3(): Boolean = derived

/** Returns `true` if this policy is supported. */
@Deprecated("Deprecated.")
public fun LoyaltyPolicy?.supported(): Boolean = meetsCompatibility(this?.supported)

public operator fun DccPolicy.component1(): ClientCompatibility? = supported

public operator fun DccPolicy.component2(): PaymentProcessor? = processor

public operator fun DccPolicy.component3(): Boolean = derived

/**
 * Destructuring yields latest, interval, deadline, processor and derived, in that order. Interval
 * and deadline are nullable and come before processor.
 */
public operator fun CancellationPolicy.component1(): ClientCompatibility? = latest

/**
 * The type allows null, so a destructured interval cannot be assumed present.
 */
public operator fun CancellationPolicy.component2(): Long? = interval

public operator fun CancellationPolicy.component3(): CancellationPolicy.Deadline? = deadline

public operator fun CancellationPolicy.component4(): PaymentProcessor? = processor

public operator fun CancellationPolicy.component5(): Boolean = derived

/** Returns `true` if the latest cancellation of this policy is supported. */
public fun CancellationPolicy?.latest(): Boolean = meetsCompatibility(this?.latest)

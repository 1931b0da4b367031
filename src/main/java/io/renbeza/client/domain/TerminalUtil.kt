@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

import java.util.Currency

/**
 * A plain alias for String, so the compiler will not stop a TerminalId and an AcquirerTerminalId
 * from being swapped.
 */
typealias TerminalId = String

typealias AcquirerTerminalId = String

/** Returns the payment processors of the acquirer terminals of the given [Terminal]. */
public fun Terminal?.processors(): List<PaymentProcessor> = this?.map { it.processor }.orEmpty()

/** Returns the payment processor named by this string, or null if no such processor exists. */
@Deprecated("Deprecated.")
public fun String?.processor(): PaymentProcessors? =
    this?.let { name -> PaymentProcessors.values().firstOrNull { it.name == name } }

/** Returns the configured application identifier for the given [aid], or null if none. */
public operator fun TerminalPolicy?.get(aid: String?): AcquirerAid? = this?.configuredOrNull(aid)

/** Returns the configured surcharge policy for the payment processor of the given [acquirer]. */
public fun Terminal?.surchargePolicy(acquirer: Acquirer?): SurchargePolicy? = this?.surchargePolicy(acquirer?.processor)

/** Returns the configured refund policy for the payment processor of the given [acquirer]. */
public fun Terminal?.refundPolicy(acquirer: Acquirer?): RefundPolicy? = this?.refundPolicy(acquirer?.processor)

/** Returns the configured loyalty policy for the payment processor of the given [acquirer]. */
public fun Terminal?.loyaltyPolicy(acquirer: Acquirer?): LoyaltyPolicy? = this?.loyaltyPolicy(acquirer?.processor)

/** Returns the configured dynamic currency conversion policy for the payment processor of the given [acquirer]. */
public fun Terminal?.dccPolicy(acquirer: Acquirer?): DccPolicy? = this?.dccPolicy(acquirer?.processor)

/** Returns the configured cancellation policy for the payment processor of the given [acquirer]. */
public fun Terminal?.cancellationPolicy(acquirer: Acquirer?): CancellationPolicy? = this?.cancellationPolicy(acquirer?.processor)

/** Returns the surcharge policy for the payment processor of the given [aid]. */
public fun Terminal?.surchargePolicy(aid: AcquirerAid?): SurchargePolicy? = this?.surchargePolicy(aid?.processor)

/** Returns the refund policy for the payment processor of the given [aid]. */
public fun Terminal?.refundPolicy(aid: AcquirerAid?): RefundPolicy? = this?.refundPolicy(aid?.processor)

/** Returns the loyalty policy for the payment processor of the given [aid]. */
public fun Terminal?.loyaltyPolicy(aid: AcquirerAid?): LoyaltyPolicy? = this?.loyaltyPolicy(aid?.processor)

/** Returns the dynamic currency conversion policy for the payment processor of the given [aid]. */
public fun Terminal?.dccPolicy(aid: AcquirerAid?): DccPolicy? = this?.dccPolicy(aid?.processor)

/** Returns the cancellation policy for the payment processor of the given [aid]. */
public fun Terminal?.cancellationPolicy(aid: AcquirerAid?): CancellationPolicy? = this?.cancellationPolicy(aid?.processor)

/** Returns the surcharge policy for the payment processor of the given [acquirerTerminal]. */
public fun Terminal?.surchargePolicy(acquirerTerminal: AcquirerTerminal?): SurchargePolicy? = this?.surchargePolicy(acquirerTerminal?.processor)

/** Returns the refund policy for the payment processor of the given [acquirerTerminal]. */
public fun Terminal?.refundPolicy(acquirerTerminal: AcquirerTerminal?): RefundPolicy? = this?.refundPolicy(acquirerTerminal?.processor)

/** Returns the loyalty policy for the payment processor of the given [acquirerTerminal]. */
public fun Terminal?.loyaltyPolicy(acquirerTerminal: AcquirerTerminal?): LoyaltyPolicy? = this?.loyaltyPolicy(acquirerTerminal?.processor)

/** Returns the dynamic currency conversion policy for the payment processor of the given [acquirerTerminal]. */
public fun Terminal?.dccPolicy(acquirerTerminal: AcquirerTerminal?): DccPolicy? = this?.dccPolicy(acquirerTerminal?.processor)

/** Returns the cancellation policy for the payment processor of the given [acquirerTerminal]. */
public fun Terminal?.cancellationPolicy(acquirerTerminal: AcquirerTerminal?): CancellationPolicy? = this?.cancellationPolicy(acquirerTerminal?.processor)

/**
 * Returns a map of configured application identifiers for the payment processor of the given
 * [acquirer], or an empty map if none.
 */
public fun Terminal?.configuredApplicationIds(
    acquirer: Acquirer?
): Map<String, AcquirerAid> = this?.configuredApplicationIds(acquirer?.processor).orEmpty()

/**
 * Returns a map of configured application identifiers for the payment processor of the given
 * [aid], or an empty map if none.
 */
public fun Terminal?.configuredApplicationIds(
    aid: AcquirerAid?
): Map<String, AcquirerAid> = this?.configuredApplicationIds(aid?.processor).orEmpty()

/**
 * Returns a map of configured application identifiers for the payment processor of the given
 * [acquirerTerminal], or an empty map if none.
 */
public fun Terminal?.configuredApplicationIds(
    acquirerTerminal: AcquirerTerminal?
): Map<String, AcquirerAid> = this?.configuredApplicationIds(acquirerTerminal?.processor).orEmpty()

/**
 * Returns a map of supported application identifiers for the payment processor of the given
 * [acquirer], or an empty map if none.
 */
public fun Terminal?.supportedApplicationIds(
    acquirer: Acquirer?
): Map<String, Aid> = this?.supportedApplicationIds(acquirer?.processor).orEmpty()

/**
 * Returns a map of supported application identifiers for the payment processor of the given
 * [acquirerTerminal], or an empty map if none.
 */
public fun Terminal?.supportedApplicationIds(
    acquirerTerminal: AcquirerTerminal?
): Map<String, Aid> = this?.supportedApplicationIds(acquirerTerminal?.processor).orEmpty()

/** Returns the default currency of this terminal, or null if unknown. */
public fun Terminal?.defaultCurrency(): Currency? = this?.supportedCurrencies?.firstOrNull()

/** Returns the default currency of this terminal, or the currency given by [fallback] if unknown. */
public fun Terminal?.defaultCurrency(fallback: Any): Currency = defaultCurrency() ?: when (fallback) {
    is Currency -> fallback
    else -> Currency.getInstance(fallback.toString())
}

/**
 * These component functions enable positional destructuring, for example val (configId, store,
 * acquirers) = terminal. Callers bind by position, not by name. Reordering or inserting a
 * component silently rebinds existing destructurings whenever the types still line up.
 */
public operator fun Terminal.component1(): String = configId

public operator fun Terminal.component2(): Store = store

public operator fun Terminal.component3(): Set<AcquirerTerminal> = acquirerTerminals

/**
 * This is the terminal-wide map from TerminalPolicy, not the per-processor map returned by
 * supportedApplicationIds(processor).
 */
public operator fun Terminal.component4(): Map<String, Aid> = supportedApplicationIds

/**
 * The iteration order of this set matters, because defaultCurrency() takes its first element as
 * the terminal's default.
 */
public operator fun Terminal.component5(): Set<Currency> = supportedCurrencies

/**
 * The terminal id comes last and is nullable. Destructuring it yields null when the id is unknown,
 * whereas configId in the first position is never null.
 */
public operator fun Terminal.component6(): String? = id

/**
 * The processor comes first and is non-null, unlike the nullable identifiers that follow.
 * Positions are fixed by these declarations, so destructuring callers depend on this exact order.
 */
public operator fun AcquirerTerminal.component1(): PaymentProcessor = processor

public operator fun AcquirerTerminal.component2(): String? = terminalId

public operator fun AcquirerTerminal.component3(): String? = acquirerTerminalId

public operator fun AcquirerTerminal.component4(): String? = acquirerStoreId

public operator fun AcquirerTerminal.component5(): Map<String, Aid> = supportedApplicationIds

/**
 * The policies are exposed in the order cancellation, loyalty, refund, surcharge, dcc. This order
 * is not alphabetical and differs from the property order on TerminalPolicy, so it must not be
 * assumed when destructuring.
 */
public operator fun AcquirerTerminal.component6(): CancellationPolicy = cancellationPolicy

public operator fun AcquirerTerminal.component7(): LoyaltyPolicy = loyaltyPolicy

public operator fun AcquirerTerminal.component8(): RefundPolicy = refundPolicy

public operator fun AcquirerTerminal.component9(): SurchargePolicy = surchargePolicy

public operator fun AcquirerTerminal.component10(): SurchargePolicy = surchargePolicy

public operator fun AcquirerTerminal.component11(): DccPolicy = dccPolicy

/**
 * Gives the configurability of this acquirer terminal, which is non-null, rather than its nullable
 * supportability.
 */
public operator fun AcquirerTerminal.component12(): ClientCompatibility = configurability

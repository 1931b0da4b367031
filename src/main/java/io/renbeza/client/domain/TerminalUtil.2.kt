@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.ifAvailable
import java.util.Currency

/**
 * A plain alias for String, so the compiler will not stop a TerminalId and an AcquirerTerminalId
 * from being swapped.
 */
typealias TerminalId = String

typealias AcquirerTerminalId = String

/**
 * Null if the terminal, its store or the store's country is null, or if the country gives no
 * currency.
 */
fun Terminal?.defaultCurrency(): Currency? =
        this?.store?.country?.currency()

/**
 * The fallback is used only when the terminal yields no currency.
 */
fun Terminal?.defaultCurrency(fallback: Any): Currency =
        defaultCurrency() ?: Currencies.of(fallback)

/**
 * A null terminal gives an empty list. There is one entry per acquirer terminal, so a processor
 * can appear more than once.
 */
fun Terminal?.processors(): List<PaymentProcessor> =
        this?.acquirerTerminals?.map { it.processor } ?: emptyList()

/**
 * A null acquirer still reaches the member lookup, as a null processor. Only a null terminal gives
 * the empty map.
 */
fun Terminal?.configuredApplicationIds(acquirer: Acquirer?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirer?.processor) ?: emptyMap()

fun Terminal?.configuredApplicationIds(acquirerAid: AcquirerAid?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirerAid?.processor) ?: emptyMap()

fun Terminal?.configuredApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/**
 * Allows policy[aid] lookups. A null policy gives null.
 */
operator fun TerminalPolicy?.get(aid: String?): AcquirerAid? =
        this?.configuredOrNull(aid)

fun Terminal?.supportedApplicationIds(acquirer: Acquirer?): Map<String, Aid> =
        this?.supportedApplicationIds(acquirer?.processor) ?: emptyMap()

fun Terminal?.supportedApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, Aid> =
        this?.supportedApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/**
 * Unlike the application id lookups, a null terminal gives null here, not an empty default.
 */
fun Terminal?.cancellationPolicy(acquirer: Acquirer?): CancellationPolicy? =
        this?.cancellationPolicy(acquirer?.processor)

fun Terminal?.cancellationPolicy(acquirerAid: AcquirerAid?): CancellationPolicy? =
        this?.cancellationPolicy(acquirerAid?.processor)

fun Terminal?.cancellationPolicy(acquirerTerminal: AcquirerTerminal?): CancellationPolicy? =
        this?.cancellationPolicy(acquirerTerminal?.processor)

fun Terminal?.refundPolicy(acquirer: Acquirer?): RefundPolicy? =
        this?.refundPolicy(acquirer?.processor)

fun Terminal?.refundPolicy(acquirerAid: AcquirerAid?): RefundPolicy? =
        this?.refundPolicy(acquirerAid?.processor)

fun Terminal?.refundPolicy(acquirerTerminal: AcquirerTerminal?): RefundPolicy? =
        this?.refundPolicy(acquirerTerminal?.processor)

fun Terminal?.dccPolicy(acquirer: Acquirer?): DccPolicy? =
        this?.dccPolicy(acquirer?.processor)

fun Terminal?.dccPolicy(acquirerAid: AcquirerAid?): DccPolicy? =
        this?.dccPolicy(acquirerAid?.processor)

fun Terminal?.dccPolicy(acquirerTerminal: AcquirerTerminal?): DccPolicy? =
        this?.dccPolicy(acquirerTerminal?.processor)

fun Terminal?.loyaltyPolicy(acquirer: Acquirer?): LoyaltyPolicy? =
        this?.loyaltyPolicy(acquirer?.processor)

fun Terminal?.loyaltyPolicy(acquirerAid: AcquirerAid?): LoyaltyPolicy? =
        this?.loyaltyPolicy(acquirerAid?.processor)

fun Terminal?.loyaltyPolicy(acquirerTerminal: AcquirerTerminal?): LoyaltyPolicy? =
        this?.loyaltyPolicy(acquirerTerminal?.processor)

fun Terminal?.surchargePolicy(acquirer: Acquirer?): SurchargePolicy? =
        this?.surchargePolicy(acquirer?.processor)

fun Terminal?.surchargePolicy(acquirerAid: AcquirerAid?): SurchargePolicy? =
        this?.surchargePolicy(acquirerAid?.processor)

fun Terminal?.surchargePolicy(acquirerTerminal: AcquirerTerminal?): SurchargePolicy? =
        this?.surchargePolicy(acquirerTerminal?.processor)

/**
 * Returns the [PaymentProcessors] whose terminal prefix the given value starts with, ignoring case.
 */
@Deprecated("")
fun processor(value: String?): PaymentProcessors? =
        value?.let { text ->
            PaymentProcessors.values().firstOrNull {
                // A prefix that is not available never matches. The first enum constant in
                // declaration order wins, so a shorter prefix declared earlier hides a longer one.
                it.terminalPrefix.ifAvailable { prefix -> text.startsWith(prefix, ignoreCase = true) } ?: false
            }
        }

/**
 * These set the positions used when destructuring, so reordering them silently changes what
 * existing destructuring code gets.
 */
inline operator fun Terminal.component1() = configId
inline operator fun Terminal.component2() = store
inline operator fun Terminal.component3() = acquirerTerminals
inline operator fun AcquirerTerminal.component1() = processor
inline operator fun AcquirerTerminal.component2() = terminalId
inline operator fun AcquirerTerminal.component3() = acquirerTerminalId
inline operator fun Terminal.component4() = supportedApplicationIds
inline operator fun AcquirerTerminal.component4() = acquirerStoreId
inline operator fun AcquirerTerminal.component5() = supportedApplicationIds
inline operator fun Terminal.component5() = supportedCurrencies
inline operator fun AcquirerTerminal.component6() = cancellationPolicy
inline operator fun Terminal.component6() = partnerId
inline operator fun AcquirerTerminal.component7() = loyaltyPolicy
inline operator fun AcquirerTerminal.component8() = refundPolicy
inline operator fun AcquirerTerminal.component10() = surchargePolicy
inline operator fun AcquirerTerminal.component11() = dccPolicy
inline operator fun AcquirerTerminal.component12() = configurability

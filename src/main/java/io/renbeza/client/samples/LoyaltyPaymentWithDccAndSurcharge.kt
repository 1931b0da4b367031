/*
 * Sample loyalty payment that also asks for dcc and surcharge, and logs how the payment
 * processor's policies meet those requests. The constructor flags are folded once into a
 * PurchaseParameters object, and only amount is kept as its own property. onAmount answers the
 * loyalty token with the fixed amount. onCardData compares the acquirer terminal's loyalty, dcc
 * and surcharge policies with the requested supportability and compatibility, and logs a predicted
 * outcome for each; onFailure or onSuccess then reports the end. dccOption and surchargeOption are
 * used only as log text and to pick the wording in onSuccess.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.processor
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.TransactionRequestOptions

class LoyaltyPaymentWithDccAndSurcharge(override val amount: Amount, scheme: Scheme?, dcc: Boolean?, dccSupportability: ClientCompatibility?, dccCompatibility: ClientCompatibility?, surcharge: Boolean?, private val logger: Logger, private val dccOption: String, private val surchargeOption: String) : LoyaltyTransaction {

    /**
     * Built at construction and never rebuilt, so the scheme, dcc and surcharge settings cannot
     * change per request. onCardData reads dcc supportability and compatibility back from it.
     */
    override val parameters: PurchaseParameters = PurchaseParameters.Builder()
            .amount(amount)
            .scheme(scheme)
            .dcc(dcc, dccSupportability, dccCompatibility)
            .surcharge(surcharge)
            .build()

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        val acquirerAid = loyaltyToken.acquirerAid
        // This is null when the token has no acquirer aid, and null is then logged as the
        // processor.
        val processor = if (acquirerAid != null) acquirerAid.processor else null
        logger.invoke("Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)", processor, request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid)
        AmountCallbacks.respond(2, amount, response, request)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // Requires the request's options to be TransactionRequestOptions. Any other type makes
        // this cast throw ClassCastException before anything is logged.
        val options = request.options() as TransactionRequestOptions
        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal
        val loyaltySupportability = acquirerTerminal.loyaltyPolicy.supported
        val dccSupportability = acquirerTerminal.dccPolicy.supported
        val surchargeSupportability = acquirerTerminal.surchargePolicy.supported
        // A missing terminal or currency list becomes an empty list, and any card currency then
        // counts as unsupported.
        val supportedCurrency = request.capabilities.terminal?.supportedCurrencies.orEmpty()
        val cardCurrency = cardData.cardCurrency
        logger.invoke("Card data read in Renbeza app for loyalty payment %s dcc and %s surcharge: %s -> %s: (%s ~ %s): %s",
                dccOption, surchargeOption, cardData.aid, cardData.acquirerAid, cardCurrency ?: "no card currency", supportedCurrency, cardData)
        // Gives one of three results: unknown when the card has no currency, otherwise supported
        // or unsupported depending on whether the currency is in the terminal's list.
        val cardCurrencySupported = when {
            cardCurrency == null -> "unknown"
            cardCurrency in supportedCurrency -> "supported"
            else -> "unsupported"
        }
        val surchargeSupp = options.supportability
        val surchargeCompat = options.compatibility
        // Values set on the dcc parameters win, and the request's options fill in only nulls. For
        // example, a null dcc supportability with FULL in the options gives FULL here.
        val dccSupp = parameters.dcc.supportability ?: options.supportability
        val dccCompat = parameters.dcc.compatibility ?: options.compatibility
        // Each of the three policy checks follows one rule. FULL support logs that the transaction
        // continues. Otherwise, with FULL compatibility the transaction may fail when support is
        // null and will fail when support is known but not FULL; without FULL compatibility it
        // continues.
        if (loyaltySupportability == FULL)
            logger.invoke("Payment processor *does* support loyalty, transaction will continue *with%s* loyalty with %s supportability and %s compatibility for %s card currency: %s",
                    if (cardCurrencySupported == "supported") "out" else "", surchargeSupp, surchargeCompat, cardCurrencySupported, acquirerTerminal)
        else
            logger.invoke("Payment processor %s *not* support loyalty, transaction %s because %s supportability is specified: %s",
                    if (loyaltySupportability == null) "may" else "does", if (surchargeCompat == FULL) if (loyaltySupportability == null) "may fail" else "will fail" else "will continue", surchargeCompat, acquirerTerminal)
        if (dccSupportability == FULL)
            logger.invoke("Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                    if (cardCurrencySupported == "supported") "out" else "", dccSupp, dccCompat, cardCurrencySupported, acquirerTerminal)
        else
            logger.invoke("Payment processor %s *not* support dcc, transaction %s because %s supportability is specified: %s",
                    if (dccSupportability == null) "may" else "does", if (dccCompat == FULL) if (dccSupportability == null) "may fail" else "will fail" else "will continue", dccCompat, acquirerTerminal)
        // Unlike the loyalty and dcc messages, surcharge logs continuing with surcharge whatever
        // the card currency.
        if (surchargeSupportability == FULL)
            logger.invoke("Payment processor *does* support surcharge, transaction will continue *with* surcharge with %s supportability and %s compatibility: %s",
                    surchargeSupp, surchargeCompat, acquirerTerminal)
        else
            logger.invoke("Payment processor %s *not* support surcharge, transaction %s because %s supportability is specified: %s",
                    if (surchargeSupportability == null) "may" else "does", if (surchargeCompat == FULL) if (surchargeSupportability == null) "may fail" else "will fail" else "will continue", surchargeCompat, acquirerTerminal)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Same shape as the failure message in the dcc-only sample, with extra codes mapped for
        // not available as well as not supported. The trailing %s stays in the text for the
        // failure passed next to it.
        val message = "Could not ${
        if (request == null) "get request id for loyalty payment $dccOption dcc and $surchargeOption surcharge: %s"
        else
            "process loyalty payment $dccOption dcc and $surchargeOption surcharge: $request -> ${when (failure.code) {
                1398 -> "feature(s) not supported"
                1399 -> "feature(s) not available"
                1420 -> "loyalty not available"
                1400 -> "loyalty not supported"
                1620 -> "surcharge not available"
                1600 -> "surcharge not supported"
                1720 -> "dcc not available"
                1700 -> "dcc not supported"
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                else -> "other failure"
            }}: %s"}${
        failure.failureMessage?.let { " - failure message: " + it } ?: ""
        }"
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val royalty = result.loyaltyToken != null
        val original = result.amount.currency
        val actual = result.dcc?.amount?.currency
        val dcc = if (actual == original) "same" else "changed"
        val dccUsed = when (dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        // Mirrors dccUsed. With "with", a missing surcharge in the result logs no surcharge
        // applied; with "without" it logs surcharge not enabled; any other option logs surcharge
        // ignored.
        val surchargeApplied = when (surchargeOption) {
            "with" -> result.surcharge ?: "no surcharge applied"
            "without" -> "surcharge not enabled"
            else -> "surcharge ignored"
        }
        logger.invoke("Processed %spayment %s dcc with %s currency and %s surcharge: (%s, %s) -> (%s, %s): %s",
                if (royalty) "loyalty " else "", dccOption, dcc, surchargeOption, actual, original, dccUsed, surchargeApplied, result)
    }

}

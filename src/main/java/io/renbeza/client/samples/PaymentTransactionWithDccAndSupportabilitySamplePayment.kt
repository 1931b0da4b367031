/*
 * Requests a payment with an optional dcc flag and logs, at each callback, how dcc is expected to
 * fare or how it turned out. When card data arrives, it checks the card currency against the
 * terminal's supported currencies and the acquirer terminal's dcc policy against the request's
 * supportability, then logs a forecast. On failure, known failure codes are mapped to a short
 * reason. On success, the transaction currency is compared with the dcc currency. dccOption is
 * only a label for the messages and for choosing the success summary; what is sent is the dcc
 * property.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

class PaymentTransactionWithDccAndSupportabilitySamplePayment(
    override val amount: Amount,
    override val dcc: Boolean?,
    private val logger: Logger,
    private val dccOption: String
) : PaymentTransaction {

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // Assumes the request carries TransactionRequestOptions; any other options type throws
        // ClassCastException here and ends the callback before anything is logged.
        val options = request.options() as TransactionRequestOptions
        val acquirerAid = cardData.acquirerAid
        val terminalPolicy = acquirerAid.acquirerTerminal
        val supported = terminalPolicy.dccPolicy.supported
        // A missing terminal or a null currency list gives an empty list, so any card currency
        // that is present then counts as unsupported.
        val supportedCurrencies = request.capabilities.terminal?.supportedCurrencies.orEmpty()
        val cardCurrency = cardData.cardCurrency
        logger(
            "Card data read in Renbeza app for payment %s dcc: %s -> %s: (%s ~ %s): %s",
            dccOption, cardData.aid, acquirerAid, cardCurrency ?: "no card currency", supportedCurrencies, cardData
        )
        // For example, no card currency gives "unknown", a currency in the terminal list gives
        // "supported", and any other currency gives "unsupported".
        val cardCurrencyStatus = when {
            cardCurrency == null -> "unknown"
            supportedCurrencies.contains(cardCurrency) -> "supported"
            else -> "unsupported"
        }
        val compatibility = options.compatibility
        val supportability = options.supportability
        // Only a FULL dcc policy counts as support; a null policy and every other value take the
        // else branch.
        if (supported == ClientCompatibility.FULL) {
            // With a supported card currency, "out" is inserted and the message reads "*without*
            // dcc"; otherwise it reads "*with* dcc".
            logger(
                "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                if (cardCurrencyStatus == "supported") "out" else "",
                supportability, compatibility, cardCurrencyStatus, terminalPolicy
            )
        } else {
            // Failure is predicted only when supportability is FULL: "will fail" if the policy is
            // known, "may fail" if it is null; any other supportability gives "will continue".
            logger(
                "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (supported == null) "may" else "does",
                if (supportability == ClientCompatibility.FULL) if (supported == null) "may fail" else "will fail" else "will continue",
                supportability, compatibility, terminalPolicy
            )
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when (request) {
            null -> "Could not get request id for payment " + dccOption + " dcc: %s"
            else -> {
                // Any code not listed falls to "other failure"; code 200 also names the SDK
                // version from the request's descriptor.
                val reason = when (failure.code) {
                    200 -> "incompatible Renbeza SDK: " + request.capabilities.descriptor.sdkVersion
                    1700 -> "dcc not supported"
                    1720 -> "dcc not available"
                    1398 -> "feature(s) not supported"
                    1399 -> "feature(s) not available"
                    else -> "other failure"
                }
                "Could not process payment " + dccOption + " dcc: " + request + " -> " + reason + ": %s"
            }
        }
        val failureMessage = failure.failureMessage
        // The failure's own message, when present, is appended after the %s that the failure
        // itself later fills.
        val fullMessage = if (failureMessage != null) "$message - failure message: $failureMessage" else message
        logger(failure.asFailureException(request), fullMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // With no dcc amount, dccCurrency is null and the log says "changed" unless the
        // transaction currency is also null.
        val currency = result.amount.currency
        val dccCurrency = result.dcc?.amount?.currency
        logger(
            "Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s",
            dccOption,
            if (currency == dccCurrency) "same" else "changed",
            dccCurrency, currency, when (dccOption) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }, result
        )
    }

}

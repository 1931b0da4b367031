/*
 * Implements a payment transaction that logs its progress. When card data is read, it classifies
 * the card's locale map and logs the card identifiers with that status. On failure it logs a
 * message that depends on whether a request exists, and on success it logs which scheme outcome
 * matched the requested scheme. The companion object starts a receipt payment sample and answers
 * null when the client reports no default currency.
 */
package io.renbeza.client.samples

import io.renbeza.client.domain.amountOf
import io.renbeza.client.defaultCurrency
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.supportedCardLocale
import io.renbeza.client.domain.supportedCardLocales
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * A null scheme means use the default, Scheme.NO_SCHEME means use none, and any other value names
 * a specific scheme, as onSuccess distinguishes.
 */
class PaymentSample(

    override val amount: Amount,
    override val scheme: Scheme?,

    private val logger: Logger

) : PaymentTransaction {

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // figure out the card locales status for the logger utility
        val locales = cardData.cardLocales
        // status is assigned on every branch below before it is logged.
        var status: String
        if (locales == null) {
            // cardLocales hasn't been set
            status = "card locales not available"
        } else if (locales.isEmpty()) {
            // card doesn't list any locales
            status = "no card locales"
        } else {
            // a null locale value marks an unsupported card locale
            val cardLocales = locales.values
            // Example: values {a, null} reach the some-supported branch, {a, b} the all-supported
            // branch, and {null, null} the all-unsupported branch.
            if (cardLocales.any { it != null }) {
                if (cardLocales.any { it == null }) {
                    // at least one locale is unsupported
                    status = "some card locales supported, using ${cardData.supportedCardLocale()} from $locales"
                } else {
                    // all locales supported
                    val language = cardData.supportedCardLocale()
                    val supportedLanguages = cardData.supportedCardLocales()
                    status = "all card locales supported, using $language from $supportedLanguages"
                }
            } else {
                status = "all card locales unsupported: $locales"
            }
        }

        // A null locale map is logged with a size of 0; the request's options must be
        // TransactionRequestOptions, since the cast throws ClassCastException otherwise.
        logger("Card data read in Renbeza app: %s -> %s: %s -> %s (%d) -> %s",
                cardData.aid, cardData.acquirerAid, cardData, status,
                locales?.size ?: 0, (request.options() as TransactionRequestOptions).cardHolderLocale)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // The %s placeholder in either message is filled by the failure passed as the last logger
        // argument.
        val message = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: ${request} -> %s"
        }
        // The failure message is appended only when it is non-null; otherwise the base message is
        // used unchanged.
        val messageUpdated = failure.failureMessage?.let { "$message - failure message: $it" } ?: message
        logger(failure.asFailureException(request), messageUpdated, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // Example: scheme NO_SCHEME with a result that still carries a scheme logs the
        // ignored-no-scheme message, because the default was applied anyway.
        if (scheme == null) {
            // use default scheme
            if (result.scheme != null) {
                logger("Processed payment with default scheme: %s -> %s: %s -> %s", request, result.store, result.scheme, result)
            } else {
                logger("Processed payment with no scheme (no default): %s -> %s: %s", request, result.store, result)
            }
        } else if (scheme == Scheme.NO_SCHEME) {
            // ignore any default scheme and use no scheme
            if (result.scheme != null) {
                logger("Processed payment with default scheme (ignored no scheme): %s -> %s: %s -> %s", request, result.store, result.scheme, result)
            } else {
                logger("Processed payment with no scheme: %s -> %s: %s", request, result.store, result)
            }
        } else {
            // use specific scheme
            logger("Processed payment with specified scheme: %s -> %s: %s -> %s", request, result.store, result.scheme, result)
        }
    }

    /**
     * Starts a payment sample with a receipt for 1000.00 in the default currency of the client.
     */
    private companion object : (Client, Long, Any?) -> Boolean? {

        /**
         * requestId is forwarded as the request code and argument is ignored.
         */
        override fun invoke(client: Client, requestId: Long, argument: Any?): Boolean? {
            val currencyCode = client.clientManager.capabilities.defaultCurrency()
            // Returns null without starting a payment when the capabilities offer no default
            // currency.
            return if (currencyCode != null) {
                ProcessTransactionSamples.paymentTransactionWithReceiptSample(client, amountOf(100000L, currencyCode), requestCode = requestId)
            } else null
        }

    }

}

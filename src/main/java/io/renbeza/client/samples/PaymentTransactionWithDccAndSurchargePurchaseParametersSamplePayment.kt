/*
 * Requests a payment whose amount, dcc and surcharge settings are bundled into PurchaseParameters,
 * and logs forecasts and outcomes for both features. The constructor arguments feed only that
 * builder, while dccOption and surchargeOption are message labels that also pick the success
 * summaries. On card data, the dcc forecast uses the parameters' dcc compatibility and
 * supportability, falling back to the request options, and the surcharge forecast then uses the
 * request options alone. Failures map SDK, surcharge, dcc and feature codes to reasons, and
 * success reports the currency change plus the dcc and surcharge results.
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
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.TransactionRequestOptions

class PaymentTransactionWithDccAndSurchargePurchaseParametersSamplePayment(
    amount: Amount,
    dcc: Boolean?,
    dccCompatibility: ClientCompatibility?,
    dccSupportability: ClientCompatibility?,
    surcharge: Boolean?,
    private val logger: Logger,
    private val dccOption: String,
    private val surchargeOption: String
) : PaymentTransaction {

    /**
     * Built once at construction and the only holder of the amount, dcc and surcharge settings;
     * onCardData reads the dcc compatibility and supportability back from here.
     */
    override val parameters = PurchaseParameters.Builder()
        .amount(amount)
        .dcc(dcc, dccCompatibility, dccSupportability)
        .surcharge(surcharge)
        .build()

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // Assumes TransactionRequestOptions; any other options type throws ClassCastException
        // before anything is logged.
        val options = request.options() as TransactionRequestOptions
        val acquirerAid = cardData.acquirerAid
        val terminalPolicy = acquirerAid.acquirerTerminal
        val dccPolicy = terminalPolicy.dccPolicy
        val surchargePolicy = terminalPolicy.surchargePolicy
        val supported = dccPolicy.supported
        val surchargeSupported = surchargePolicy.supported
        // A missing terminal or currency list becomes empty, so any card currency that is present
        // then counts as unsupported.
        val supportedCurrencies = request.capabilities.terminal?.supportedCurrencies.orEmpty()
        val cardCurrency = cardData.cardCurrency
        logger(
            "Card data read in Renbeza app for payment %s dcc and %s surcharge: %s -> %s: (%s ~ %s): %s",
            dccOption, surchargeOption, cardData.aid, acquirerAid, cardCurrency ?: "no card currency", supportedCurrencies, cardData
        )
        // For example, no card currency gives "unknown", a currency in the list gives "supported",
        // and any other currency gives "unsupported".
        val cardCurrencyStatus = when {
            cardCurrency == null -> "unknown"
            supportedCurrencies.contains(cardCurrency) -> "supported"
            else -> "unsupported"
        }
        // The per-transaction dcc setting wins; for example, a null supportability in the
        // parameters together with FULL in the options gives FULL.
        val compatibility = parameters.dcc.compatibility ?: options.compatibility
        val supportability = parameters.dcc.supportability ?: options.supportability
        // Only a FULL dcc policy counts as support; with a supported card currency the message
        // reads "*without* dcc", otherwise "*with* dcc".
        if (supported == ClientCompatibility.FULL) {
            logger(
                "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                if (cardCurrencyStatus == "supported") "out" else "",
                supportability, compatibility, cardCurrencyStatus, terminalPolicy
            )
        } else {
            // Failure is predicted only under FULL supportability: "will fail" for a known policy,
            // "may fail" for a null one; otherwise "will continue".
            logger(
                "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (supported == null) "may" else "does",
                if (supportability == ClientCompatibility.FULL) if (supported == null) "may fail" else "will fail" else "will continue",
                supportability, compatibility, terminalPolicy
            )
        }
        // The surcharge forecast reads the request options directly, so a dcc override in the
        // parameters does not change it.
        val compatibility2 = options.compatibility
        val supportability2 = options.supportability
        if (surchargeSupported == ClientCompatibility.FULL) {
            logger(
                "Payment processor *does* support surcharge, transaction will continue *with* surcharge with %s supportability and %s compatibility: %s",
                supportability2, compatibility2, terminalPolicy
            )
        } else {
            // Uses the same three-way forecast as dcc: FULL supportability with a null policy
            // gives "may fail", with a known policy "will fail", and any other supportability
            // "will continue".
            logger(
                "Payment processor %s *not* support surcharge, transaction %s because %s supportability and %s compatibility are applicable: %s",
                if (surchargeSupported == null) "may" else "does",
                if (supportability2 == ClientCompatibility.FULL) if (surchargeSupported == null) "may fail" else "will fail" else "will continue",
                supportability2, compatibility2, terminalPolicy
            )
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when (request) {
            null -> "Could not get request id for payment " + dccOption + " dcc and " + surchargeOption + " surcharge: %s"
            else -> {
                // Unlisted codes give "other failure"; code 200 also names the SDK version.
                val reason = when (failure.code) {
                    200 -> "incompatible Renbeza SDK: " + request.capabilities.descriptor.sdkVersion
                    1600 -> "surcharge not supported"
                    1620 -> "surcharge not available"
                    1700 -> "dcc not supported"
                    1720 -> "dcc not available"
                    1398 -> "feature(s) not supported"
                    1399 -> "feature(s) not available"
                    else -> "other failure"
                }
                "Could not process payment " + dccOption + " dcc and " + surchargeOption + " surcharge: " + request + " -> " + reason + ": %s"
            }
        }
        val failureMessage = failure.failureMessage
        // Appends the failure's own message, when present, after the %s that the failure fills.
        val fullMessage = if (failureMessage != null) "$message - failure message: $failureMessage" else message
        logger(failure.asFailureException(request), fullMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val currency = result.amount.currency
        // With no dcc amount, dccCurrency is null and the log says "changed" unless the
        // transaction currency is also null.
        val dccCurrency = result.dcc?.amount?.currency
        logger(
            "Processed payment %s dcc with %s currency and %s surcharge: (%s, %s) -> (%s, %s): %s",
            dccOption,
            if (currency == dccCurrency) "same" else "changed",
            surchargeOption,
            dccCurrency, currency, when (dccOption) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }, when (surchargeOption) {
                "with" -> result.surcharge ?: "no surcharge applied"
                "without" -> "surcharge not enabled"
                else -> "surcharge ignored"
            },
            result
        )
    }

}

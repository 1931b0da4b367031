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
import io.renbeza.client.domain.linked
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Refund with optional dcc. dccMode ("with", "without" or anything else) only changes how results
 * and failures are described.
 */
public class ProcessTransactionSamplesRefundTransactionWithDccAndSupportabilitySampleRefund1(

    override val amount: Amount,
    override val dcc: Boolean?,

    private val logger: Logger,
    private val dccMode: String

) : RefundTransaction {

    override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {

        // This cast throws if the request options are not TransactionRequestOptions.
        val options = invocation.options() as TransactionRequestOptions

        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal
        val refundPolicy = acquirerTerminal.refundPolicy
        val dccSupported = acquirerTerminal.dccPolicy.supported
        val terminalSupportedCurrencies = invocation.capabilities.terminal.supportedCurrencies
        val cardCurrency = cardData.cardCurrency

        // The trailing space lets "%srefund" read as either "linked refund" or "refund".
        val withLinked = if (refundPolicy.linked()) "linked " else ""

        logger(

            "Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s",

            withLinked, dccMode,

            cardData.aid, cardData.acquirerAid,

            cardCurrency ?: "no card currency",
            terminalSupportedCurrencies,

            cardData

        )

        // A missing card currency is reported as "unknown" rather than being checked against the
        // terminal's list.
        val cardCurrencySupported = when (cardCurrency) {

            null -> "unknown"
            in terminalSupportedCurrencies -> "supported"
            else -> "unsupported"

        }

        // These fragments complete "*with%s*" in the message below. The "with" value is "out", so
        // it yields "without", while the "without" value adds nothing and yields "with".
        val without = ""
        val with = "out"

        val requestCompatibility = options.compatibility
        val requestSupportability = options.supportability
        when {

            // Only FULL counts as dcc support. A null value falls to the else branch as unknown.
            dccSupported == ClientCompatibility.FULL -> {

                // hint: a card currency supported by the terminal continues without dcc
                logger(
                    "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                    if (cardCurrencySupported == "supported") with else without, requestSupportability, requestCompatibility, cardCurrencySupported, acquirerTerminal)

            }

            else -> {

                // A null dcc policy means support is unknown, so the message says "may" instead of
                // "does".
                val mayOrDoes = when (dccSupported == null) {
                    true -> "may"
                    else -> "does"
                }

                // FULL supportability fails the transaction when dcc is unsupported ("may fail" if
                // unknown). Any other value continues.
                val failOrContinue = when (requestSupportability == ClientCompatibility.FULL) {
                    true -> when (dccSupported == null) {
                        true -> "may fail"
                        else -> "will fail"
                    }
                    else -> "will continue"
                }

                logger(

                    "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility is specified: %s",
                    mayOrDoes, failOrContinue, requestSupportability, requestCompatibility, acquirerTerminal
                )

            }

        }

    }

    override fun onSuccess(invocation: Request, transaction: Transaction) {

        val currency = transaction.amount.currency
        val dccCurrency = transaction.dcc?.amount?.currency
        // When no dcc amount exists, dccCurrency is null and the result is "changed" unless the
        // currency is also null.
        val same = currency == dccCurrency

        // In "with" mode, a null dcc means the card holder did not choose it.
        val dccResult = when (dccMode) {
            "with" -> transaction.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }

        logger(
            "Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s",
            dccMode, if (same) "same" else "changed", dccCurrency, currency, dccResult, transaction
        )

    }

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

        // Without a request only the generic text is used. Otherwise the code selects a reason,
        // followed by ": %s" for the failure.
        var err = if (invocation == null) "Could not get request id for refund $dccMode dcc: %s" else "Could not process refund $dccMode dcc: $invocation -> " + when (failure.code) {

            // The SDK version is read from the request, which is non-null in this branch.
            200 /* incompatible sdk version */ -> "incompatible Renbeza SDK: ${invocation.capabilities.descriptor.sdkVersion}"
            1398 /* feature(s) not supported */ -> "feature(s) not supported"
            1399 /* feature(s) not available */ -> "feature(s) not available"

            1720 -> "dcc not available"
            1700 -> "dcc not supported"
            else -> "other failure"
        } + ": %s"

        // The failure message is appended after the %s placeholder, and only when present.
        failure.failureMessage?.also { failureMessage ->

            err += " - failure message: $failureMessage"

        }

        logger(failure.asFailureException(invocation), err, failure)

    }

}

/*
 * Implements a refund transaction that builds its refund parameters from an amount and an optional
 * dcc flag, then only logs diagnostics at each callback stage. onCardData runs first with the card
 * read; it checks the terminal's dcc and refund policies and compares the card currency with the
 * terminal's supported currencies, then logs whether dcc is expected to proceed. onSuccess
 * compares the base and dcc currencies, and onFailure turns failure codes into reasons. The
 * dccChoice string labels every message and, in onSuccess, picks which dcc summary is logged.
 */
package io.renbeza.client.samples

import io.renbeza.client.domain.linked
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.RefundParameters
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

internal class RefundTransactionWithDccRefundParametersSampleRefund(
    amount: Amount,
    dcc: Boolean?,
    private val logger: Logger,
    private val dccChoice: String,
) : RefundTransaction {

    /**
     * Built once at construction. onCardData reads its dcc compatibility and supportability first,
     * so values set here take precedence over the request options.
     */
    override val parameters: RefundParameters =
        RefundParameters.Builder()
            .amount(amount)
            .dcc(dcc)
            .build()

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // The cast assumes the request carries TransactionRequestOptions; any other type throws
        // ClassCastException before anything is logged.
        val options = request.options() as TransactionRequestOptions
        val terminal = cardData.acquirerAid.acquirerTerminal
        val policyDcc = terminal.dccPolicy
        val policyRefund = terminal.refundPolicy
        val support = policyDcc.supported
        // A missing terminal capability gives an empty list, so any non-null card currency then
        // counts as unsupported.
        val supports = request.capabilities.terminal?.supportedCurrencies.orEmpty()
        val cardCurrency = cardData.cardCurrency
        val linked = policyRefund.linked()
        // The linked refund policy only adds the word "linked " to the log line; the flow does not
        // branch on it.
        val linkedMessage = if (linked) "linked " else ""
        logger(
            "Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s",
            linkedMessage,
            dccChoice,
            cardData.aid,
            cardData.acquirerAid,
            cardCurrency ?: "no card currency",
            supports,
            cardData,
        )
        // Example: a card currency of EUR with supports [EUR, USD] gives "supported", GBP gives
        // "unsupported", and a null currency gives "unknown".
        val currency = when (cardCurrency) {
            null -> "unknown"
            in supports -> "supported"
            else -> "unsupported"
        }
        // Elvis fallback: a non-null value on the refund parameters wins, otherwise the request
        // option value is used.
        val compatibility = parameters.dcc.compatibility ?: options.compatibility
        val supportability = parameters.dcc.supportability ?: options.supportability
        // Only FULL dcc support takes this branch; null or any other value falls to the else
        // branch.
        if (support == ClientCompatibility.FULL) {
            val withOrWithout = if (currency == "supported") "out" else ""
            logger(
                "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                withOrWithout,
                supportability,
                compatibility,
                currency,
                terminal,
            )
        } else {
            // A null support value means the policy does not state support, so the wording hedges
            // with "may".
            val probably = if (support == null) "may" else "does"
            // FULL supportability with null support gives "may fail", FULL supportability with a
            // stated non-FULL support gives "will fail", and any other supportability gives "will
            // continue".
            val fail =
                if (supportability == ClientCompatibility.FULL) if (support == null) "may fail" else "will fail" else "will continue"
            logger(
                "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s",
                probably,
                fail,
                supportability,
                compatibility,
                terminal,
            )
        }
    }

    override fun onSuccess(request: Request, transaction: Transaction) {
        val a1 = transaction.amount.currency
        val a2 = transaction.dcc?.amount?.currency
        // Without dcc, a2 is null, so same is false and the log says "changed".
        val same = a1 == a2
        val conf = when {
            // Only the "with" choice reports the dcc object; when it is null, that means the
            // cardholder did not choose dcc.
            dccChoice == "with" -> transaction.dcc ?: "dcc not chosen by card holder"
            dccChoice == "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        val word = if (same) "same" else "changed"
        logger("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s",
            dccChoice,
            word,
            a2,
            a1,
            conf,
            transaction)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Each message keeps a trailing %s, which the logger call below fills with the failure
        // argument.
        val rootMessage = if (request == null) {
            "Could not get request id for refund $dccChoice dcc: %s"
        } else {
            // Unlisted codes map to "other failure"; only code 200 reads extra data from the
            // request, the SDK version.
            val reason = when (failure.code) {
                200 ->
                    "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                1398 ->
                    "feature(s) not supported"
                1399 ->
                    "feature(s) not available"
                1700 ->
                    "dcc not supported"
                1720 ->
                    "dcc not available"
                else ->
                    "other failure"
            }
            "Could not process payment $dccChoice dcc: $request -> $reason: %s"
        }
        // When the failure carries a message, it is appended after the root message; otherwise the
        // root message is logged unchanged.
        val msg = failure.failureMessage?.let { "$rootMessage - failure message: $it" } ?: rootMessage
        logger(failure.asFailureException(request), msg, failure)
    }

}

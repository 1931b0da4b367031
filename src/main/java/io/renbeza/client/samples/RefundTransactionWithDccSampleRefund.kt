/*
 * Implements a refund transaction that exposes its amount and optional dcc flag directly as
 * properties and only logs outcomes. onSuccess compares the transaction currency with the dcc
 * currency and reports dcc according to dccChoice. onFailure maps a few failure codes to reasons.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

internal class RefundTransactionWithDccSampleRefund(
    override val amount: Amount,
    override val dcc: Boolean?,
    private val dccChoice: String,
    private val logger: Logger,
) : RefundTransaction {

    override fun onSuccess(request: Request, transaction: Transaction) {
        val a1 = transaction.amount.currency
        val a2 = transaction.dcc?.amount?.currency
        // When the transaction has no dcc, a2 is null, so same is false and the log says
        // "changed".
        val same = a1 == a2
        val conf = when {
            // Only "with" reports the dcc object; any other choice ignores transaction.dcc.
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
        val rootMessage = if (request == null) {
            "Could not get request id for refund $dccChoice dcc: %s"
        } else {
            // Only codes 200, 1398 and 1700 get specific reasons; every other code is logged as
            // "other failure".
            val reason = when (failure.code) {
                200 ->
                    "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                1398 ->
                    "feature(s) not supported"
                1700 ->
                    "dcc not supported"
                else ->
                    "other failure"
            }
            "Could not process refund $dccChoice dcc: $request -> $reason: %s"
        }
        // A non-null failure message is appended; the trailing %s is filled with the failure by
        // the logger.
        val msg = failure.failureMessage?.let { "$rootMessage - failure message: $it" } ?: rootMessage
        logger(failure.asFailureException(request), msg, failure)
    }

}

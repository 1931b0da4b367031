/*
 * Implements a refund transaction that carries an amount and a POS reference number and only logs
 * outcomes. On success it logs the request's compatibility and the transaction as JSON, choosing
 * the message by whether a reference number came back on the transaction. On failure it logs the
 * compatibility, or "default" when there is no request.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.toJson
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

internal class RefundTransactionWithPosReferenceNumberSampleRefund(
    override val amount: Amount,
    override val posReferenceNumber: String,
    private val logger: Logger,
) : RefundTransaction {

    override fun onSuccess(request: Request, transaction: Transaction) {
        val originalPprn = transaction.posReferenceNumber
        val compatibility = request.options.compatibility
        // The transaction may return no reference number even though one was supplied, so both
        // cases get their own message.
        if (originalPprn == null) {
            logger("Processed refund with %s compatibility without pos reference number: %s -> %s", compatibility, request, transaction.toJson())
        } else {
            logger("Processed refund with %s compatibility with pos reference number: %s -> %s = %s", compatibility, request, originalPprn, transaction.toJson())
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Without a request there is no options object, so the literal "default" stands in only
        // for the log text.
        val compatibility = request?.options?.compatibility ?: "default"
        val msg = if (request == null) {
            "Could not get request id for refund: %s"
        } else {
            "Could not process refund with $compatibility compatibility: $request -> %s"
        }
        logger(failure.asFailureException(request), msg, failure)
    }

}

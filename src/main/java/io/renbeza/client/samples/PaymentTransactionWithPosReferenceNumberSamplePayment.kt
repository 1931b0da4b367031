/*
 * Requests a payment that carries a POS reference number and logs each outcome together with the
 * request's compatibility setting. On success, the reference number read back from the resulting
 * transaction decides which message is used, and the transaction is logged as JSON.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.toJson
import io.renbeza.client.transaction.PaymentTransaction

class PaymentTransactionWithPosReferenceNumberSamplePayment(
    override val amount: Amount,
    override val posReferenceNumber: String,
    private val logger: Logger
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A null request, null options or null compatibility all print as "default".
        val compatibility = request?.options?.compatibility ?: "default"
        logger(
            failure.asFailureException(request),
            when (request) {
                null -> "Could not get request id for payment: %s"
                else -> "Could not process payment with $compatibility compatibility: $request -> %s"
            },
            failure
        )
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val posReferenceNumber = result.posReferenceNumber
        val compatibility = request.options.compatibility
        // Branches on the reference number in the result rather than the one sent, so a payment
        // whose result lacks it is logged without it.
        when (posReferenceNumber) {
            null -> logger(
                "Processed payment with %s compatibility without pos reference number: %s -> %s",
                compatibility, request, result.toJson()
            )
            else -> logger(
                "Processed payment with %s compatibility with pos reference number: %s -> %s = %s",
                compatibility, request, posReferenceNumber, result.toJson()
            )
        }
    }

}

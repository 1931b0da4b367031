/*
 * Carries only the payment amount and reports each outcome through the injected logger: a failure
 * is passed on as an exception with its message, and a success is logged with the request, the
 * card's aid and the full transaction.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentTransactionWithCardSelectionSamplePayment(
    override val amount: Amount,
    private val logger: Logger
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        logger(
            failure.asFailureException(request),
            when (request) {
                // A null request means no request id was obtained, so this message cannot name a
                // request; both branches leave one %s, which the failure fills.
                null -> "Could not get request id for payment: %s"
                else -> "Could not process payment: $request -> %s"
            },
            failure
        )
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment: %s -> %s: %s", request, result.aid, result)
    }

}

/*
 * Describes a payment whose amount and optional scheme come from the caller and which asks for
 * processing updates. Every callback only logs through the injected logger: the result with its
 * scheme and store, the failure, or each update.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.PaymentTransaction

class PaymentTransactionWithProcessingUpdatesSamplePayment(
    override val amount: Amount,
    override val scheme: Scheme?,
    private val logger: Logger
) : PaymentTransaction {

    /**
     * This is set to true alongside the onProcessing override, which logs each update with the
     * request state.
     */
    override val processingUpdates = true

    override fun onSuccess(request: Request, result: Transaction) {
        logger(
            "Processed payment with scheme: %s -> %s: %s -> %s",
            request,
            result.scheme,
            result.store,
            result
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        logger(
            failure.asFailureException(request),
            if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s",
            failure
        )
    }

    override fun onProcessing(request: Request, update: String) {
        // sinceLastUpdate is formatted with %d, giving roughly how many milliseconds have passed
        // since the request's last update.
        logger(
            "Renbeza processing update: %s -> %s ~%d ms ago",
            request.state,
            update,
            request.sinceLastUpdate()
        )
    }

}

/*
 * Implements a plain payment with a fixed amount that logs its outcome, reading the application id
 * (aid) from a successful result.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithApplicationId(

    override val amount: Amount,
    private val logger: Logger

) : PaymentTransaction {

    /**
     * Without a request there is no id to show, so only failure fills the %s; otherwise the
     * request is interpolated ahead of it.
     */
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: ${request} -> %s"
        }
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // The log places result.aid between the request and the full result.
        logger("Processed payment with specific application id: %s -> %s: %s", request, result.aid, result)
    }

}

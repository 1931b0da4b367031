/*
 * Describes a fixed payment for the activity-to-resume sample that only logs its outcome. The
 * amount is set at construction, and onSuccess or onFailure later report through the injected
 * logger.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.PaymentTransaction

class ActivityToResumeSamplePayment(client: Client, private val logger: Logger) : PaymentTransaction {

    /**
     * This is evaluated once when the object is built: 200 in the currency that defaultCurrency
     * picks from the client's capabilities, given "DKK".
     */
    override val amount: Amount = amountOf(200L, client.clientManager.capabilities.defaultCurrency("DKK"))

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment: (%d, %s) -> %s", request.requestCode, request.id, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A null request gets its own message, since there is no request to put into the text.
        logger(failure.asFailureException(request), if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }, failure)
    }

}

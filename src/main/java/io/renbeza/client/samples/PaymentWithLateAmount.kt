/*
 * Implements a payment that declares a scheme but no amount of its own. It logs the outcome,
 * including the amount found in the result.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithLateAmount(

    override val scheme: Scheme?,
    private val logger: Logger

) : PaymentTransaction {

    /**
     * Because the type is Nothing?, the only possible value is null, so this transaction never
     * supplies an amount itself.
     */
    override val amount: Nothing? = null

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: ${request} -> %s"
        }
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // The amount logged here comes from the result, because the transaction's own amount is
        // always null.
        logger("Processed payment: %s -> %s: %s -> %s", request, result.store, result.amount, result)
    }

}

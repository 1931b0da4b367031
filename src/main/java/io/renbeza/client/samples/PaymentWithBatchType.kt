/*
 * Implements a payment with a fixed amount, an optional scheme and a batch type, and only logs the
 * outcome. onSuccess picks one of five messages by comparing the requested scheme with the scheme
 * in the result. The type value appears only in these log lines.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentWithBatchType(

    override val amount: Amount,
    override val scheme: Scheme?,

    private val logger: Logger,
    private val type: BatchType

) : PaymentTransaction {

    /**
     * Each variant keeps one %s placeholder, filled by failure.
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
        // A null scheme means none was requested, so a scheme in the result is reported as the
        // default, and a missing one means no default existed.
        if (scheme == null) {
            // use default scheme
            if (result.scheme != null) {
                logger("Processed payment with batch type %s and default scheme: %s -> %s: %s -> %s",
                        type, request, result.store, result.scheme, result)
            } else {
                logger("Processed payment with batch type %s and no scheme (no default): %s -> %s: %s",
                        type, request, result.store, result)
            }
        } else if (scheme == Scheme.NO_SCHEME) {
            // ignore any default scheme and use no scheme
            if (result.scheme != null) {
                // Although NO_SCHEME was requested, the result still carries a scheme, so the
                // message marks it as ignored.
                logger("Processed payment with batch type %s and default scheme (ignored no scheme): %s -> %s: %s -> %s",
                        type, request, result.store, result.scheme, result)
            } else {
                // Here NO_SCHEME was kept, and the result carries no scheme.
                logger("Processed payment with batch type %s and no scheme: %s -> %s: %s",
                        type, request, result.store, result)
            }
        } else {
            // use specific scheme
            logger("Processed payment with batch type %s and specified scheme: %s -> %s: %s -> %s",
                    type, request, result.store, result.scheme, result)
        }
    }

}

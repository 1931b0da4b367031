package io.renbeza.client.samples

import io.renbeza.client.Logger
import io.renbeza.client.Request

/**
 * Aborts the [request] of a [label] transaction when run, unless it has already finished, and logs
 * whether the abort was accepted; the outcome of the abort itself reaches the transaction's own
 * callbacks.
 */
open class AbortTask(
    private val request: Request,
    private val quick: Boolean,
    private val logger: Logger,
    private val label: String
) : Runnable {

    override fun run() {
        if (request.state.final) {
            logger("No abort, %s already finished: %s", label, request)
        } else if (request.abort(42, "POS app abort", quick)) {
            logger("Abort of %s requested: %s", label, request)
        } else {
            logger("Abort of %s not accepted: %s", label, request)
        }
    }

}

class PaymentAbortTask(request: Request, quick: Boolean, logger: Logger) : AbortTask(request, quick, logger, "payment")

class RefundAbortTask(request: Request, quick: Boolean, logger: Logger) : AbortTask(request, quick, logger, "refund")

/** Cancellations are aborted without the quick option. */
class CancellationAbortTask(request: Request, logger: Logger) : AbortTask(request, false, logger, "cancellation")

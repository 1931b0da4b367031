/*
 * Sample loyalty payment that asks for processing updates and logs each one as it arrives.
 * onAmount answers the incoming loyalty token with the fixed amount. onProcessing logs every
 * update with the time since the previous one, and onSuccess logs the result's scheme, store and
 * loyalty token.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyPaymentWithProcessingUpdates(override val amount: Amount, override val scheme: Scheme?, private val logger: Logger) : LoyaltyTransaction {

    /**
     * Turns processing updates on for this transaction; onProcessing is where they are logged.
     */
    override val processingUpdates = true

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, loyaltyToken.acquirerAid)
        AmountCallbacks.respond(2, amount, response, request)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = "Could not ${
        if (request == null) "get request id for loyalty payment: %s"
        else
            "process loyalty payment: $request -> %s"
        }"
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onProcessing(request: Request, update: String) {
        // The value from sinceLastUpdate fills the %d ms slot of the message.
        logger.invoke("Request %s ~%d ms ago in Renbeza: %s", update, request.sinceLastUpdate(), request)
        // An update may arrive after the request state is already complete, and that case gets a
        // second log line.
        if (request.state.complete)
            logger.invoke("Loyalty payment processing completed in Renbeza, but request is still processing: %s", request)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger.invoke("Processed loyalty payment with scheme: %s -> %s: %s -> %s", request, result.scheme, result.store, result)

        val loyaltyToken = result.loyaltyToken
        // The result may have no loyalty token, in which case not available is logged.
        logger.invoke("Loyalty token: %s -> %s", request, if (loyaltyToken == null) "not available" else loyaltyToken)
    }

}

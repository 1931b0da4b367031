/*
 * Sample loyalty payment that passes a pos reference number with the request and logs whether the
 * result carries one back. onAmount logs the loyalty token and answers with the fixed amount.
 * onFailure and onSuccess both include the request's supportability and compatibility in their log
 * text.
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
import io.renbeza.client.toJson
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyPaymentWithPosReferenceNumber(override val amount: Amount, override val scheme: Scheme?, override val posReferenceNumber: String, private val logger: Logger) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, loyaltyToken.acquirerAid)
        AmountCallbacks.respond(2, amount, response, request)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // These fall back to the text default when the request, its options or the value is null.
        // Only the message for a non-null request uses them.
        val comp = request?.options?.compatibility ?: "default"
        val sup = request?.options?.supportability ?: "default"
        val message = "Could not ${
        if (request == null) "get request id for loyalty payment: %s"
        else
            "process loyalty payment with $sup supportability and $comp compatibility: $request -> %s"
        }"
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {

        // Read from the result, not from the constructor value; null selects the message without a
        // pos reference number.
        val ref = result.posReferenceNumber

        val comp = request.options.compatibility
        val sup = request.options.supportability

        if (ref == null) logger.invoke("Processed loyalty payment with %s supportability and %s compatibility without pos reference number: %s -> %s", sup, comp, request, result.toJson())
        else logger.invoke("Processed loyalty payment with %s supportability and %s compatibility with pos reference number: %s -> %s = %s", sup, comp, request, ref, result.toJson())

        // Logged as a separate line, showing not available when the result has no loyalty token.
        val loyaltyToken = result.loyaltyToken
        logger.invoke("Loyalty token with %s supportability and %s compatibility: %s -> %s", sup, comp, request, if (loyaltyToken == null) "not available" else loyaltyToken)

    }

}

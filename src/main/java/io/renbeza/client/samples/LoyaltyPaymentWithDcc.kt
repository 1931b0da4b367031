/*
 * Sample loyalty payment that carries an amount, an optional scheme and a dcc flag, and only logs
 * what happens at each callback. onAmount logs the incoming loyalty token and answers with the
 * fixed amount. onFailure turns the failure code into a readable reason, and onSuccess reports
 * whether the dcc currency differs from the original one. dccOption is used only as log text, and
 * onSuccess reports dcc details only when it is "with" or "without"; any other value is logged as
 * dcc ignored.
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
import io.renbeza.client.domain.processor
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.LoyaltyTransaction

class LoyaltyPaymentWithDcc(override val amount: Amount, override val scheme: Scheme?, override val dcc: Boolean?, private val logger: Logger, private val dccOption: String) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        val acquirerAid = loyaltyToken.acquirerAid
        // The processor is looked up only when the token carries an acquirer aid; otherwise null
        // is logged in its place.
        val processor = if (acquirerAid != null) acquirerAid.processor else null
        logger.invoke("Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)", processor, request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid)
        AmountCallbacks.respond(2, amount, response, request)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // The request is non-null in the else branch, so the SDK version can be read there for
        // code 200. Unmapped codes read as other failure, and the failure message is appended only
        // when it is present.
        val message = "Could not ${
        if (request == null) "get request id for loyalty payment $dccOption dcc: %s"
        else
            "process loyalty payment $dccOption dcc: $request -> ${when (failure.code) {
                1398 -> "feature(s) not supported"
                1400 -> "loyalty not supported"
                1700 -> "dcc not supported"
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                else -> "other failure"
            }}: %s"}${
        failure.failureMessage?.let { " - failure message: " + it } ?: ""
        }"
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val royalty = result.loyaltyToken != null
        val original = result.amount.currency
        val actual = result.dcc?.amount?.currency
        val dcc = if (actual == original) "same" else "changed"
        // For example, with dccOption "with" and no dcc in the result, the text dcc not chosen by
        // card holder is logged.
        val dccUsed = when (dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        logger.invoke("Processed %spayment %s dcc with %s currency: (%s, %s) -> %s: %s", if (royalty) "loyalty " else "", dccOption, dcc, actual, original, dccUsed, result)
    }

}

/*
 * Runs a suspending function and passes its result to a ResponseCallback. The function's return
 * value, or any Throwable it raises, becomes an Outcome. A failure goes to failWithReason and an
 * Amount goes to invoke. Otherwise the previous value decides whether the call aborts or hands on
 * another chunk.
 */
package io.renbeza.client.transaction

import io.renbeza.client.chunk
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.outcomeOf

/** @suppress */
internal suspend fun callAwaitingCallbackMethod(
    callback: ResponseCallback<Amount>, request: Request, previous: Any?,
    function: suspend (Request, LoyaltyToken) -> Any, request2: Request, token: LoyaltyToken
) {
    val outcome: Outcome<Any> = try {
        // The function receives request2 and token, but every callback call below is made with
        // request.
        outcomeOf(Amount::class.java, function.invoke(request2, token), null)
    } catch (t: Throwable) {
        // Catching Throwable turns every exception, including coroutine cancellation, into a
        // failed outcome rather than letting it propagate.
        OutcomeFactory.of(throwable = t)
    }
    val reason = outcome.failure
    if (reason != null) {
        callback.failWithReason(request, reason)
    } else {
        val previousChunk = previous
        val amount = outcome.result as Amount?
        if (amount != null) {
            callback.invoke(request, amount)
        } else {
            val chunk = previousChunk?.let { chunk(it) }
            // With no amount, a missing previous chunk, a missing chunk or the last one ends the call
            // with -5. Any other chunk is handed back for processing.
            if (chunk == null || (chunk.last)) {
                callback.abort(request, -5, "no more chunks")
            } else {
                callback.processChunk(chunk)
            }
        }
    }
}

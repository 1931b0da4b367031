/*
 * Runs a suspending credentials lookup for a request and reports the outcome to a
 * ResponseCallback. Anything thrown by the lookup is turned into a failure outcome instead of
 * escaping. The callback then receives exactly one call: a failure, an abort, the next chunk to
 * process, or the credentials result.
 */
package io.renbeza.client.config

import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.outcomeOf

suspend fun (suspend (Request, LoginRenbeza.State?, RenbezaKey?) -> RenbezaCredentials?).callAwaitingCallbackCredentials(
        callback: ResponseCallback<RenbezaCredentials>,
        request: Request,
        chunk: Any?,
        input: Request,
        state: LoginRenbeza.State?,
        key: RenbezaKey?) {

    val outcome: Outcome<RenbezaCredentials> = try {
        val result = invoke(input, state, key)
        outcomeOf(RenbezaCredentials::class.java, result, null)
    } catch (t: Throwable) {
        // Catching Throwable also captures coroutine cancellation, which is then reported through
        // the callback as a failure rather than rethrown.
        OutcomeFactory.of(throwable = t)
    }

    when {
        outcome.failure != null -> callback.failWithReason(request, outcome.failure)
        // A null result only moves on to the next chunk when a chunk was passed in. If there is no
        // further chunk, or the fetched one is flagged last, the request is aborted with code -5
        // and that chunk is not processed.
        outcome.result == null && chunk != null -> {
            // No result yet: continue with the next chunk, if any
            val more = io.renbeza.client.chunk(chunk)
            when {
                more == null || more.last -> callback.abort(request, -5, "no more chunks")
                else -> callback.processChunk(more)
            }
        }
        else -> callback.invoke(request, outcome.result as RenbezaCredentials)
    }
}

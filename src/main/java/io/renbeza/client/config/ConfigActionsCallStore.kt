/*
 * Applies the same try, wrap and dispatch pattern as the credentials helper to a suspending store
 * lookup, which takes the request and an untyped credentials list.
 */
package io.renbeza.client.config

import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.outcomeOf

suspend fun (suspend (Request, List<*>?) -> Store?).callAwaitingCallbackStore(
        callback: ResponseCallback<Store>,
        request: Request,
        chunk: Any?,
        input: Request,
        credentials: List<*>?) {

    // Errors from the lookup become an Outcome built by OutcomeFactory, so the when below sees a
    // failure instead of an exception.
    val outcome: Outcome<Store> = try {
        val result = invoke(input, credentials)
        outcomeOf(Store::class.java, result, null)
    } catch (t: Throwable) {
        OutcomeFactory.of(throwable = t)
    }

    when {
        outcome.failure != null -> callback.failWithReason(request, outcome.failure)
        outcome.result == null && chunk != null -> {
            // No result yet: continue with the next chunk, if any
            val more = io.renbeza.client.chunk(chunk)
            when {
                // This branch also catches a fetched chunk marked last: it aborts with code -5
                // instead of handing that chunk to processChunk.
                more == null || more.last -> callback.abort(request, -5, "no more chunks")
                else -> callback.processChunk(more)
            }
        }
        else -> callback.invoke(request, outcome.result as Store)
    }
}

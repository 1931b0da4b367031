/*
 * Composes request callbacks and adds two Request helpers and a top-level handler factory. Adding
 * one callback to a RequestHandler chains only that slot and leaves the other three delegating to
 * the original handler. So a + b + c yields a handler whose chained slot calls c, then b, then a.
 * Adding an instance to itself returns it unchanged.
 */
@file:JvmName("RequestUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.meta.HandledThread
import java.util.concurrent.TimeUnit

/**Combines this handler with another receiver **/
operator infix fun RequestHandler.plus(@HandledThread onRequest: RequestHandlerOnRequest): RequestHandler = let { base ->
    if (onRequest === base) return base
    // The cast selects the single-callback plus overload; without it Kotlin resolves base +
    // onRequest to this same RequestHandler overload and recurses without end. The other slots
    // receive base, so its own methods still run, including the default forwarding to the client
    // options handler.
    requestHandlerOf(onRequest = (base as RequestHandlerOnRequest) + onRequest, onAbort = base, onFinal = base, onRequestOptions = base)
}

operator infix fun RequestHandler.plus(@HandledThread onAbort: RequestHandlerOnAbort): RequestHandler = let { base ->
    if (onAbort === base) return base
    // Same pattern as the onRequest overload: only the abort slot is chained, and the rest
    // delegate to base.
    requestHandlerOf(onRequest = base, onAbort = (base as RequestHandlerOnAbort) + onAbort, onFinal = base, onRequestOptions = base)
}

operator infix fun RequestHandler.plus(@HandledThread onFinal: RequestHandlerOnFinal): RequestHandler = let { base ->
    if (onFinal === base) return base
    requestHandlerOf(onRequest = base, onAbort = base, onFinal = (base as RequestHandlerOnFinal) + onFinal, onRequestOptions = base)
}

operator infix fun RequestHandler.plus(@HandledThread onRequestOptions: RequestHandlerOnRequestOptions): RequestHandler = let { base ->
    if (onRequestOptions === base) return base
    requestHandlerOf(onRequest = base, onAbort = base, onFinal = base, onRequestOptions = (base as RequestHandlerOnRequestOptions) + onRequestOptions)
}

/**
 * Combines two callbacks into one, calling the given [onRequest] first.
 */
operator infix fun RequestHandlerOnRequest.plus(@HandledThread onRequest: RequestHandlerOnRequest): RequestHandlerOnRequest = let { base ->
    if (onRequest === base) return base
    object : RequestHandlerOnRequest {
        override fun onRequest(request: Request) {
            onRequest.onRequest(request)
            // The added callback runs before base, and an exception thrown by it means base is not
            // called.
            base.onRequest(request)
        }
    }
}

/**
 * Combines two callbacks into one, calling the given [onAbort] first.
 */
operator infix fun RequestHandlerOnAbort.plus(@HandledThread onAbort: RequestHandlerOnAbort): RequestHandlerOnAbort = let { base ->
    if (onAbort === base) return base
    object : RequestHandlerOnAbort {
        override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
            onAbort.onAbort(request, aborted, failure, awaitedResponse)
            base.onAbort(request, aborted, failure, awaitedResponse)
        }
    }
}

/**
 * Combines two callbacks into one, calling the given [onFinal] first.
 */
operator infix fun RequestHandlerOnFinal.plus(@HandledThread onFinal: RequestHandlerOnFinal): RequestHandlerOnFinal = let { base ->
    if (onFinal === base) return base
    object : RequestHandlerOnFinal {
        override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
            onFinal.onFinal(manager, requestCode, request, produced)
            base.onFinal(manager, requestCode, request, produced)
        }
    }
}

/**
 * Combines two callbacks into one, calling the given [onRequestOptions] first.
 */
operator infix fun RequestHandlerOnRequestOptions.plus(@HandledThread onRequestOptions: RequestHandlerOnRequestOptions): RequestHandlerOnRequestOptions = let { base ->
    if (onRequestOptions === base) return base
    object : RequestHandlerOnRequestOptions {
        override fun onRequestOptions(request: Request, options: RequestOptions) {
            onRequestOptions.onRequestOptions(request, options)
            base.onRequestOptions(request, options)
        }
    }
}

/**
 * The tier of the action of this request.
 */
val Request.tier: Tier get() = action.tier

/**
 * The time since the last update in the given [unit], or `null` if there is no request.
 */
@JvmOverloads
fun Request?.sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {
    // A null receiver returns null instead of throwing. updated is read as epoch milliseconds and
    // convert truncates, so 1500 ms elapsed gives 1 in SECONDS, and an updated time later than now
    // gives a negative value.
    return if (this != null) {
        unit.convert(System.currentTimeMillis() - updated, TimeUnit.MILLISECONDS)
    } else null
}

/**
 * Callbacks left null fall back to the RequestHandler defaults, which forward to the handler taken
 * from the client options.
 */
fun requestHandlerOf(
    @HandledThread onRequest: RequestHandlerOnRequest? = null,
    @HandledThread onAbort: RequestHandlerOnAbort? = null,
    @HandledThread onFinal: RequestHandlerOnFinal? = null,
    @HandledThread onRequestOptions: RequestHandlerOnRequestOptions? = null): RequestHandler =
    RequestHandler.of(onRequest, onAbort, onFinal, onRequestOptions)

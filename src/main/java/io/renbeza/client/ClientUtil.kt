@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import androidx.annotation.AnyThread
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.util.ArrayClearer
import io.renbeza.client.meta.util.HexDecoder
import io.renbeza.client.transaction.TransactionAction
import java.nio.CharBuffer
import java.nio.charset.Charset

fun ClientOptions.clientHandler(): ClientHandler? = findClientHandler(this, true)

/**
 * Lookup order is the explicit clientHandler, then the options object itself, then handlers
 * derived from the request and failure handlers, but only when other is true. Nested lookups pass
 * other = false, so the three finders never recurse into each other.
 */
private fun findClientHandler(
    options: ClientOptions,
    other: Boolean,
): ClientHandler? {
    var handler = options.clientHandler
    if (handler == null) {
        handler = options as? ClientHandler
        if (handler == null) {
            if (other) {
                handler = findRequestHandler(options, options, false) as? ClientHandler
                if (handler == null) {
                    handler = findFailureHandler(options, false) as? ClientHandler
                }
            }
        }
    }
    return handler
}

@Deprecated(
    message = "renamed to ClientHandler",
    replaceWith = ReplaceWith("io.renbeza.client.clientHandler()")
)
fun ClientOptions.connectionHandler() = clientHandler()

fun clientHandlerOf(@HandledThread onConnect: (Client, Capabilities?, Failure?) -> Unit): ClientHandler = ClientHandler.Factory.of(onConnect)

fun clientHandlerOf(
    @HandledThread onConnect: (Client, Capabilities?, Failure?) -> Unit,
    @HandledThread onCapabilities: (Client, Capabilities) -> Unit
): ClientHandler = ClientHandler.Factory.of(onConnect, onCapabilities)

@Deprecated(
    message = "renamed to ClientHandler",
    replaceWith = ReplaceWith("io.renbeza.client.clientHandler()")
)
fun connectionHandlerOf(@HandledThread callback: (Client, Capabilities?, Failure?) -> Unit): ClientHandler = clientHandlerOf(callback)

fun ClientOptions.failureHandler(): FailureHandler? = findFailureHandler(this, true)

private fun findFailureHandler(
    options: ClientOptions,
    other: Boolean,
): FailureHandler? {
    var handler = options.failureHandler
    if (handler == null) {
        handler = failureHandlerFrom(options)
        if (handler == null) {
            if (other) {
                handler = failureHandlerFrom(findRequestHandler(options, options, false))
                if (handler == null) {
                    handler = failureHandlerFrom(findClientHandler(options, false))
                }
            }
        }
    }
    return handler
}

private fun failureHandlerFrom(candidate: Any?): FailureHandler? = when (candidate) {
    is FailureHandlerOnFailure -> failureHandlerOf(candidate)
    else -> null
}

fun ClientOptions.requestHandler(caller: Any = this): RequestHandler? = findRequestHandler(this, caller, true)

private fun requestHandlerFrom(caller: Any?, candidate: Any?): RequestHandler? {
    var handler = candidate as? RequestHandler
    if (handler == null) {
        val onRequest = candidate as? RequestHandlerOnRequest
        val onAbort = candidate as? RequestHandlerOnAbort
        val onRequestOptions = candidate as? RequestHandlerOnRequestOptions
        val finalizer = candidate as? RequestHandlerOnFinal
        // Any one of the single-callback interfaces is enough to build a combined handler.
        // Callbacks that are missing stay null.
        if (onRequest != null || onRequestOptions != null || onAbort != null || finalizer != null) {
            handler = requestHandlerOf(onRequest, onAbort, finalizer, onRequestOptions)
        }
    }
    return handlerIfNotCaller(handler, caller)
}

/**
 * A handler that is the caller itself is discarded, so a caller never gets itself back as its own
 * request handler.
 */
private fun handlerIfNotCaller(handler: RequestHandler?, caller: Any?): RequestHandler? {
    return if (handler === caller) null else handler
}

private fun findRequestHandler(
    options: ClientOptions,
    caller: Any?,
    other: Boolean,
): RequestHandler? {
    var handler = handlerIfNotCaller(options.requestHandler, caller)
    if (handler == null) {
        handler = requestHandlerFrom(caller, options)
        if (handler == null) {
            if (other) {
                handler = requestHandlerFrom(caller, findFailureHandler(options, false))
                if (handler == null) {
                    handler = requestHandlerFrom(caller, findClientHandler(options, false))
                }
            }
        }
    }
    return handler
}

inline fun <A> Client.call(action: A, requestCode: Long? = null) where A : Action<*>, A : RequestHandler =
    requestFor(action, requestCode, Request<*>::processIfCreated)

@AnyThread
fun Client.requestFor(action: Action<*>, requestCode: Long? = null, @HandledThread callback: RequestHandlerOnRequest): Boolean {
    @Suppress("UNCHECKED_CAST")
    return when (action) {
        is TransactionAction -> transactionManager.requestFor(action, requestCode, callback)
        is ConfigAction -> configManager.requestFor(action, requestCode, callback)
        else -> throw IllegalArgumentException("!$action")
    }
}

@AnyThread
fun Client.ping(@HandledThread callback: CallerCallback<Capabilities?>) {
    val clientManager = clientManager

    // we might be connected
    val connected = clientManager.connected
    val reason = "pos ping"

    clientManager.connect(reason) { capabilities: Capabilities?, failure: Failure? ->
        try {
            // The finally block still runs if the callback throws.
            callback.invoke(capabilities, failure)
        } finally {
            // only disconnect again if the ping itself connected
            if (!connected && clientManager.connected)
                clientManager.disconnect(reason)
        }
    }
}

/**
 * A null compatibility yields ifNull instead of being compared with FULL.
 */
fun ClientCompatibility?.full(ifNull: Boolean = false) =
    if (this == null) ifNull else this == ClientCompatibility.FULL

@Suppress("WRONG_REFERENCE_TO_INTERNAL", "DEPRECATION")
fun Request<*>.processIfCreated() {
    // Only a request still in CREATED is processed, so a later call after processing has started
    // does nothing.
    if (state == RequestState.CREATED)
        process()
}

@InternalRenbezaApi
fun fromCharArray(array: CharArray, clobber: Boolean = false): IntArray {
    val charBuffer = CharBuffer.wrap(array)
    val byteBuffer = Charset.forName("UTF-8").encode(charBuffer)
    // Only the remaining bytes are copied, because the encoder's backing array may be longer than
    // the encoded text.
    val bytes = ByteArray(byteBuffer.remaining())
    byteBuffer.get(bytes)

    // CharBuffer.wrap shares the input array, so the caller's chars are always cleared here,
    // whatever clobber says.
    ArrayClearer.clear(charBuffer.array())
    ArrayClearer.clear(byteBuffer.array())

    return fromByteArray(bytes, clobber)
}

@InternalRenbezaApi
fun fromByteArray(array: ByteArray, clobber: Boolean = false): IntArray {
    val integerArray = IntArray(array.size)
    var index = 0
    // Bytes are signed, so values 0x80 and up become negative ints. For example, 0xC3 gives -61.
    for (`val` in array) integerArray[index++] = `val`.toInt()

    if (clobber) ArrayClearer.clear(array)

    return integerArray
}

@InternalRenbezaApi
fun fromHexArray(array: CharArray, clobber: Boolean = false): IntArray {
    return HexDecoder.decode(array, clobber = clobber)
}

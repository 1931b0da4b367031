@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.AnyThread
import androidx.annotation.CheckResult
import androidx.annotation.RequiresApi
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.ErrorFactory
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.util.ArrayClearer
import io.renbeza.client.meta.util.HexDecoder
import io.renbeza.client.meta.util.TypeChecker
import io.renbeza.client.transaction.TransactionAction
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate

const val DEFAULT_THREAD_NAME = "renbeza-thread"

const val LOG_CAT_OFF = Int.MIN_VALUE

const val MINIMUM_SWITCH_BACK_TIMEOUT = 1000L

const val NOT_AVAILABLE = "N/A"

const val RENBEZA_KEY_ALGORITHM = "RSA"

const val RENBEZA_KEY_CHARSET = "UTF-8"

const val RENBEZA_KEY_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

const val RENBEZA_PACKAGE = "io.renbeza"

/** The action of the service of a Renbeza app that clients bind to. */
const val RENBEZA_SERVICE_ACTION = "io.renbeza.action.CLIENT"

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
    requestFor(action, requestCode, Request::processIfCreated)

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
fun Request.processIfCreated() {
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

    // CharBuffer.wrap shares the input array, so the caller's chars are cleared here only when
    // clobber is set.
    if (clobber) ArrayClearer.clear(charBuffer.array())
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

/**
 * Capture the given throwable as an [Outcome].
 *
 * @param throwable the failure in case of an unsuccessful outcome.
 * @return the outcome containing the given failure.
 */
@CheckResult
fun <T> _outcomeOf(throwable: Throwable): Outcome<T> {
    return OutcomeFactory.of(throwable = throwable)
}

/**
 * Run the given [callable], capturing its result or any thrown failure as an [Outcome].
 *
 * @param callable the call to run.
 * @return the outcome of the call.
 */
@AnyThread
fun <T> runForOutcome(callable: Callable<T>): Outcome<T> {
    return try {
        // Unlike the inline overload, no type check or failure fallback is applied, and a null
        // result is kept as is.
        Outcome(callable.call(), null)
    } catch (failure: Throwable) {
        OutcomeFactory.of(throwable = failure)
    }
}

/**
 * Run the given [block], capturing its result or any thrown failure as an [Outcome].
 *
 * @param block the call to run.
 * @return the outcome of the call.
 */
@AnyThread
inline fun <reified T : Any> runForOutcome(noinline block: () -> T): Outcome<T> {
    return try {
        // outcomeOf may throw ClassCastException on a type mismatch; because it runs inside this
        // try, the mismatch becomes a failure outcome instead of escaping.
        outcomeOf(result = block())
    } catch (failure: Throwable) {
        OutcomeFactory.of(throwable = failure)
    }
}

/**
 * Execute the given [call], eventually providing the returned promise with an outcome. In case the
 * call throws, the promise is [CompletableFuture.completeExceptionally] with an appropriate failure.
 * In case the promise is completed exceptionally, any provided request is aborted.
 *
 * @param call the function to perform which accepts a result consumer.
 */
@SuppressLint("CheckResult")
@AnyThread
@CheckResult
@RequiresApi(Build.VERSION_CODES.N)
fun <T> callPromise(call: Consumer<CallerCallback<T>>): CompletionStage<T> {
    // The promise is created before the call runs because the callback can be invoked
    // synchronously from inside call.accept.
    val promise = CompletableFuture<T>()

    // Holds the request once it has been provided to the callback.
    var pendingRequest: Request? = null

    // Declare the callback and request handle in one go.
    val callback = object : CallerCallback<T>, RequestHandlerOnRequest {
        override fun invoke(result: T?, failure: Failure?) {
            // A failure takes precedence even when a result is also given; a second completion is
            // a no-op on a CompletableFuture.
            if (failure != null) promise.completeExceptionally(failure.asFailureException())
            else promise.complete(result)
        }

        override fun onRequest(request: Request) {
            // isDone is also true after a successful completion, so a request provided after any
            // completion is aborted here. The whenComplete action below has already run by then
            // with no pending request, so this is the only place such a request gets aborted.
            if (promise.isDone) {
                // Promise has been completed before the request was provided.
                request.abort(-50, "promise completed early")
            } else {
                // Promise has not been completed yet, and will abort the request as necessary.
                pendingRequest = request
            }
        }

        override fun toString(): String = "CallerCallback[promise: $promise; request: ${pendingRequest ?: "?"}]"

    }

    // Perform the call, capturing any initial thrown failures.
    try {
        call.accept(callback)
    } catch (failure: Throwable) {
        // A throw from the call is converted by ErrorFactory.of before completing the promise, so
        // it reaches the whenComplete action below like any other failure.
        promise.completeExceptionally(ErrorFactory.of(failure))
    }

    // Return the promise but abort any ongoing request in case of unexpected completion.
    return promise.whenComplete { _, failure ->
        if (failure != null) {
            // Promise completed with a failure.
            pendingRequest?.abort(-50, "promise completed unexpectedly")
            // Rethrowing does not change the returned stage: when the promise failed, whenComplete
            // already completes the dependent stage with that same failure. The abort is the only
            // added effect.
            throw failure
        }
    }
}

/**
 * Create a [CallerCallback] which accepts and dispatches produced outcomes to the given [predicate].
 *
 * @param predicate a predicate to consume any produced [Outcome]'s.
 * @return a result callback which invokes a predicate.
 */
@AnyThread
@CheckResult
@RequiresApi(Build.VERSION_CODES.N)
fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> {
    // The predicate's boolean is ignored.
    return CallerCallback { result, failure ->
        predicate.test(Outcome(result, failure))
    }
}

/**
 * Create a [CallerCallback] which accepts and dispatches produced outcomes to the given [block].
 *
 * @param block a function to consume any produced [Outcome]'s.
 * @return a result callback which invokes a function.
 */
@AnyThread
@CheckResult
inline fun <reified T : Any> forOutcomeCallback(noinline block: (Outcome<T>) -> Unit): CallerCallback<T> {
    return object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) {
            // outcomeOf type-checks here, so a mismatched result throws ClassCastException out of
            // invoke to whoever calls the callback.
            block(outcomeOf(result = result, failure = failure))
        }
    }
}

/**
 * Create a [CallerCallback] which completes the given [promise] with produced results.
 *
 * @param promise a promise to complete when a result is produced.
 * @return a result callback which completes a future.
 */
@AnyThread
@CheckResult
@RequiresApi(Build.VERSION_CODES.N)
fun <T> forPromiseCallback(promise: CompletableFuture<in T>): CallerCallback<T> {
    // Only the first completion takes effect; later invocations are no-ops on an already completed
    // promise.
    return CallerCallback { result, failure ->
        if (failure != null) promise.completeExceptionally(failure.asFailureException())
        else promise.complete(result)
    }
}

/**
 * Create a [CallerCallback] which accepts and dispatches produced results to the given [predicate].
 *
 * @param predicate a predicate to consume any produced [Result]'s.
 * @return a result callback which invokes a predicate.
 */
@AnyThread
@CheckResult
@RequiresApi(Build.VERSION_CODES.N)
fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> {
    // A null result with no failure is delivered as a failure holding the NullResult sentinel.
    return CallerCallback { result, failure ->
        predicate.test(Outcome(result, failure).toResult())
    }
}

/**
 * Create a [CallerCallback] which accepts and dispatches produced results to the given [block].
 *
 * @param block a function to consume any produced [Result]'s.
 * @return a result callback which invokes a function.
 */
@AnyThread
@CheckResult
inline fun <reified T : Any> forResultCallback(noinline block: (Result<T>) -> Unit): CallerCallback<T> {
    return object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) {
            block(outcomeOf(result = result, failure = failure).toResult())
        }
    }
}

/**
 * Perform the given [block] with the trimmed value of this string, if it is available. A string is
 * not available when it is `null`, blank, `null` or `N/A`.
 *
 * @param block the block to perform iff available.
 * @return the result of the [block], or `null` when not available.
 */
fun <T> String?.ifAvailable(block: (String) -> T): T? {
    return nullIfNotAvailable()?.run(block)
}

/**
 * Get the trimmed value of this string if it is available, or else the result of the given [block].
 * A string is not available when it is `null`, blank, `null` or `N/A`.
 *
 * @param block the block to perform iff not available.
 */
fun String?.ifNotAvailable(block: () -> String): String {
    // The extra null check lets the compiler smart-cast for trim(); notAvailable already covers
    // null.
    return if (notAvailable() || this == null) block() else trim()
}

/**
 * Determine whether the result of this [Result] has been completed with a `null` result.
 *
 * @return whether a successful result was `null`.
 */
val Result<*>.isSuccessNull: Boolean get() = exceptionOrNull() == Outcome.NullResult.nullResult

/**
 * Destructure the result of the given [Outcome].
 */
operator fun <T> Outcome<T>.component1(): T? = result

/**
 * Destructure the failure of the given [Outcome].
 */
operator fun Outcome<*>.component2(): Failure? = failure

/**
 * Destructure the name of the given [RenbezaKeyType].
 */
operator fun RenbezaKeyType.component1(): String = name

/**
 * Destructure whether the given [RenbezaKeyType] is unknown.
 */
operator fun RenbezaKeyType.component2(): Boolean = unknown

/**
 * Map the result of the given [Outcome].
 */
@CheckResult
inline fun <T, reified R : Any> Outcome<T>.map(transform: (T) -> R): Outcome<R> {
    // A null result skips transform, and outcomeOf may then fall back to a value supplied by the
    // failure for R.
    return outcomeOf(result = result?.let(transform), failure = failure)
}

/**
 * Map the result of the given [Outcome].
 */
@CheckResult
@RequiresApi(Build.VERSION_CODES.N)
fun <T, R> Outcome<T>.map(transform: Function<T, R>): Outcome<R> {
    // No type check and no fallback from the failure, unlike the reified overload.
    return Outcome(result = result?.let(transform::apply), failure = failure)
}

/**
 * Determine whether this string is not available. A string is not available when it is `null`,
 * blank, `null` or `N/A`.
 *
 * @return whether this string is not available.
 */
fun String?.notAvailable(): Boolean {
    // The checks are exact and case-sensitive on the untrimmed value. For example, " N/A " is
    // available and trims to "N/A", while "n/a" is available as is.
    return this == null ||
            isBlank() ||
            this == "N/A" ||
            this == "null"
}

/**
 * Determine whether this string is available. A string is not available when it is `null`, blank,
 * `null` or `N/A`.
 */
fun String?.available(): Boolean {
    return !notAvailable()
}

/**
 * Get the trimmed value of this string, or `null` when it is not available. A string is not
 * available when it is `null`, blank, `null` or `N/A`.
 *
 * @return the available string, or `null`.
 */
fun String?.nullIfNotAvailable(): String? {
    return if (notAvailable()) null
    else this?.trim()
}

/**
 * Convert this outcome to a [Result]. A successful outcome retains the result, while a failure
 * outcome maps the failure to a [Result.failure]. A `null` result maps to a [Result.failure] as well.
 */
@CheckResult
fun <T> Outcome<T>.toResult(): Result<T> {
    // A failure wins even when a result is present. A null result uses the shared NullResult
    // sentinel, which isSuccessNull detects by equality.
    return if (failure != null) Result.failure(failure.asFailureException())
    else if (result != null) Result.success(result)
    else Result.failure(Outcome.NullResult.nullResult)
}

/**
 * Capture the given outcome as a result or a failure.
 *
 * @param type the expected type of the result.
 * @param result the result in case of a successful outcome.
 * @param failure the failure in case of an unsuccessful outcome.
 * @return the result or a failure.
 */
@CheckResult
fun <T> outcomeOf(type: Class<out T>, result: T? = null, failure: Failure? = null): Outcome<T> {
    // Fail immediately if the given result does not match the given type.
    if (!TypeChecker.isOfType(type, result)) {
        // Only the given result is checked; a value taken from the failure below is not.
        throw ClassCastException("!result <! $type: $result")
    }

    // A missing result falls back to the one the failure provides for the given type.
    val value = result ?: failure?.get(type)
    return Outcome(result = value, failure = failure)
}

/**
 * Capture the given outcome as a result or a failure.
 *
 * @param result the result in case of a successful outcome.
 * @param failure the failure in case of an unsuccessful outcome.
 * @return the result or a failure.
 */
@CheckResult
inline fun <reified T : Any> outcomeOf(result: T? = null, failure: Failure? = null): Outcome<T> {
    return outcomeOf(type = T::class.java, result = result, failure = failure)
}

/**
 * Create an [Outcome] from the [Failure] emitted by the given [throwable]. This throwable will be
 * treated as a failure independent of its type.
 *
 * @param type the expected type of the result.
 * @param throwable the throwable to [ErrorFactory.of] to a failure and emit as an outcome.
 * @return an outcome which completed as a failure outcome.
 */
@CheckResult
fun <T : Any> outcomeOf(type: Class<T>, throwable: Throwable): Outcome<T> {
    return OutcomeFactory.of(type, throwable)
}

/**
 * Create an [Outcome] from the [Failure] emitted by the given [throwable]. This throwable will be
 * treated as a failure independent of its type.
 *
 * @param throwable the throwable to [ErrorFactory.of] to a failure and emit as an outcome.
 * @return an outcome which completed as a failure outcome.
 */
@CheckResult
fun outcomeOf(throwable: Throwable): Outcome<*> {
    // Any as the type accepts whatever result the failure may provide.
    return outcomeOf(Any::class.java, throwable)
}

@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.annotation.AnyThread
import androidx.annotation.CheckResult
import androidx.annotation.RequiresApi
import androidx.core.os.HandlerCompat
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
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

fun Action.Caller.Process?.blocking() =
    this?.cancellationPolicy is CancellationPolicy.CancelAfterInitiationBlocking

@Suppress("NOTHING_TO_INLINE")
inline fun Action.Caller.Process?.process() =
    this?.cancellationPolicy is CancellationPolicy.CancelAfterProcessingStarted

/**
 * When two apps share a packagePath, the last one wins.
 */
fun Set<RenbezaTargetApp>.toRenbezaTargets() = associate { it.packagePath to it.target }

/**
 * This inverts the map, giving each target the package paths that point to it.
 */
fun Map<String, RenbezaTarget>.byTargets() = entries
    .groupBy { it.value }.mapValues { (_, entries) -> entries.map { it.key } }

fun Set<RenbezaTargetApp>.byTargets() = groupBy { it.target }

val RenbezaTargetApp.label: String?
    get() = variant?.let { "$name ($it)" } ?: name

val Iterable<RenbezaTargetApp>?.label: String?
    get() = this?.mapNotNull { it.label }?.distinct()?.joinToString()?.takeIf { it.isNotEmpty() }

fun renbezaTargetAppOf(packagePath: String, target: RenbezaTarget = RenbezaTarget.PRODUCTION): RenbezaTargetApp =
    renbezaTargetAppOf(packagePath, packagePath, target)

fun renbezaTargetAppOf(packagePath: String, name: String, target: RenbezaTarget = RenbezaTarget.PRODUCTION): RenbezaTargetApp =
    RenbezaTargetApp(packagePath, target, null, name)

fun renbezaWhiteLabelAppOf(packagePath: String, target: RenbezaTarget, variant: String? = null): RenbezaTargetApp? =
    if (available(packagePath)) RenbezaTargetApp(packagePath, target, variant, packagePath) else null

fun renbezaIoAppOf(target: RenbezaTarget, variant: String? = null): RenbezaTargetApp? =
    renbezaWhiteLabelAppOf(RENBEZA_PACKAGE, target, variant)

fun ClientOptions.clientHandler(): ClientHandler? = handler as? ClientHandler

@Deprecated("")
fun ClientOptions.connectionHandler(): ClientHandler? = clientHandler()

fun ClientOptions.failureHandler(): FailureHandler? = handler as? FailureHandler

/**
 * An explicit source wins over the options' handler.
 */
fun ClientOptions.requestHandler(source: Any = this): RequestHandler? =
    (source as? RequestHandler) ?: (handler as? RequestHandler)

fun clientHandlerOf(@HandledThread handler: (Client, Capabilities?, Failure?) -> Unit): ClientHandler =
    clientHandlerOf(handler) { client, capabilities -> handler(client, capabilities, null) }

fun clientHandlerOf(
    @HandledThread failed: (Client, Capabilities?, Failure?) -> Unit,
    @HandledThread connected: (Client, Capabilities) -> Unit
): ClientHandler = object : ClientHandler {
    override fun onClient(client: Client, capabilities: Capabilities) = connected(client, capabilities)

    override fun onFailure(client: Client, capabilities: Capabilities?, failure: Failure) =
        failed(client, capabilities, failure)
}

@Deprecated("")
fun connectionHandlerOf(@HandledThread handler: (Client, Capabilities?, Failure?) -> Unit): ClientHandler =
    clientHandlerOf(handler)

fun ClientCompatibility?.full(strict: Boolean = false): Boolean = when {
    this == null -> false
    // In strict mode only FULL counts. Otherwise anything but NONE counts. Null is never full.
    strict -> this == ClientCompatibility.FULL
    else -> this != ClientCompatibility.NONE
}

fun <A> Client.call(action: A, timeout: Long? = null): Boolean where A : Action<*>, A : RequestHandler =
    call(action, timeout, action)

@AnyThread
fun Client.requestFor(action: Action<*>, timeout: Long? = null, @HandledThread request: RequestHandlerOnRequest): Boolean =
    call(action, timeout, request)

@AnyThread
fun Client.ping(@HandledThread callback: CallerCallback<Capabilities>) {
    val capabilities = capabilities
    // No call is made here. Only the capabilities held right now are reported, and request is
    // always null.
    if (capabilities != null) callback.onSuccess(null, capabilities) else callback.onFailure(null, null)
}

@InternalRenbezaApi
fun fromByteArray(bytes: ByteArray, clear: Boolean = false): IntArray =
    IntArray(bytes.size) { bytes[it].toInt() and 0xFF }.also { if (clear) bytes.fill(0) }

@InternalRenbezaApi
fun fromCharArray(chars: CharArray, clear: Boolean = false): IntArray =
    IntArray(chars.size) { chars[it].code }.also { if (clear) chars.fill('\u0000') }

// two hex digits per value
@InternalRenbezaApi
fun fromHexArray(chars: CharArray, clear: Boolean = false): IntArray =
    IntArray(chars.size / 2) {
        (Character.digit(chars[2 * it], 16) shl 4) or Character.digit(chars[2 * it + 1], 16)
    }.also { if (clear) chars.fill('\u0000') }

@AnyThread
@JvmOverloads
fun <A : Action<*>> Manager<A>.requestFor(
    action: A,
    timeout: Long? = null,
    @HandledThread callback: CallerCallback<Request>
): Boolean = call(action, timeout, object : RequestHandlerOnRequest {
    // The request is passed as both the request and the result.
    override fun onRequest(request: Request) = callback.onSuccess(request, request)
})

@AnyThread
@CheckResult
fun <T, R> CallerCallback<T>.forCallerCallback(@HandledThread transform: (R) -> T): CallerCallback<R> =
    object : CallerCallback<R> {
        override fun onSuccess(request: Request?, result: R) =
            this@forCallerCallback.onSuccess(request, transform(result))

        override fun onFailure(request: Request?, failure: Failure?) =
            this@forCallerCallback.onFailure(request, failure)
    }

@InternalRenbezaApi
fun CallerCallback<*>.onAbort(
    request: Request,
    aborted: RequestHandlerOnAbort.Aborted,
    failure: Failure?,
    callback: Action.Callback<*>?
): Unit? = (this as? RequestHandlerOnAbort)?.onAbort(request, aborted, failure, callback)

@InternalRenbezaApi
fun CallerCallback<*>.onCardData(request: Request, type: TransactionType, data: CardData): Unit? =
    (this as? RequestHandlerOnCardData)?.onCardData(request, type, data)

@InternalRenbezaApi
fun CallerCallback<*>.onRequest(request: Request): Unit? =
    (this as? RequestHandlerOnRequest)?.onRequest(request)

val Action<*>.tier: Tier
    get() = Tier.of(this)

val Handler?.alive: Boolean
    get() = this?.looper?.thread?.isAlive == true

// quits the handler's own looper, never the main looper
fun Handler?.close(): Boolean? {
    val looper = this?.looper ?: return null
    // The main looper is never quit. The result is false for it, true when a looper was quit, and
    // null when there is no handler.
    if (looper == Looper.getMainLooper()) return false
    // quitSafely still delivers messages that are already due, then stops the loop.
    looper.quitSafely()
    return true
}

fun newHandler(): Handler = newHandler(DEFAULT_THREAD_NAME)

@JvmOverloads
fun newHandler(name: String, async: Boolean = false, priority: Int = android.os.Process.THREAD_PRIORITY_DEFAULT): Handler {
    // HandlerThread.getLooper waits until the new thread has prepared its looper.
    val looper = HandlerThread(name, priority).apply { start() }.looper
    return if (async) HandlerCompat.createAsync(looper) else Handler(looper)
}

@DelicateRenbezaApi
@JvmOverloads
fun newHandler(looper: Looper?, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler {
    // name and daemon apply only when a thread has to be created. The daemon flag is set before
    // start(), because a started thread rejects the change.
    val target = looper ?: HandlerThread(name).apply { isDaemon = daemon; start() }.looper
    return if (async) HandlerCompat.createAsync(target) else Handler(target)
}

@DelicateRenbezaApi
@JvmOverloads
fun newHandler(handler: Handler?, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler =
    newHandler(handler?.looper, name, async, daemon)

// runs a looper on a thread of the executor
@DelicateRenbezaApi
@JvmOverloads
fun newHandler(executor: Executor, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler {
    // A SynchronousQueue hands the looper from the executor thread back to this caller. take()
    // blocks until that thread has prepared its looper, so an executor that never runs the task
    // blocks this call forever.
    val ready = SynchronousQueue<Looper>()
    executor.execute {
        Looper.prepare()
        ready.put(Looper.myLooper()!!)
        // loop() keeps the executor thread busy until the looper is quit, for example through
        // Handler.close().
        Looper.loop()
    }
    // The looper passed here is never null, so name and daemon have no effect on this path.
    return newHandler(ready.take(), name, async, daemon)
}

@JvmName("isSuccessNull")
fun Result<*>.isSuccessNull(): Boolean = isSuccess && getOrNull() == null

operator fun <T> Outcome<T>.component1(): T? = value

operator fun Outcome<*>.component2() = failure

operator fun RenbezaTargetApp.component1() = packagePath

operator fun RenbezaTargetApp.component2() = target

operator fun RenbezaTargetApp.component3() = variant

operator fun RenbezaTargetApp.component4() = name

operator fun RenbezaTargetApp.component5() = renbezaApp

operator fun Privilege.component1() = packagePath

operator fun Privilege.component2() = revoked

operator fun RenbezaKeyType.component1() = packagePath

operator fun RenbezaKeyType.component2() = has

operator fun Processed.component1() = id

operator fun Processed.component2() = reason

operator fun Processed.component3() = delay

operator fun Processed.component4() = state

operator fun Processed.component5() = failure

operator fun Processed.component6() = type

operator fun Processed.component7() = scanCallbackStats

operator fun Processed.component8() = replyCallbackStats

operator fun Processed.component9() = abortCallbackStats

operator fun Processed.component10() = wasDigitalReceiptSelected

@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
@CheckResult
inline fun <T> Outcome<T>.toResult(): Result<T> = failure.let {
    // A failure wins even when a value is present. On success the value is cast unchecked, so a
    // null value stays null.
    if (it == null) Result.success(value as T) else Result.failure(IllegalStateException(it.toString()))
}

fun remainingTime(
    processed: Processed?,
    policy: CancellationPolicy?,
    now: Long = System.currentTimeMillis(),
    unit: TimeUnit = TimeUnit.MILLISECONDS
): Long? = deadlineAt(processed, policy)?.let { unit.convert(maxOf(it - now, 0L), TimeUnit.MILLISECONDS) }

fun deadlineAt(processed: Processed?, policy: CancellationPolicy?): Long? {
    val startedAt = processed?.startedAt ?: return null
    val timeout = policy?.timeout ?: return null
    return startedAt + timeout
}

operator fun Processed.get(name: String): CallbackStats =
    listOf(scanCallbackStats, replyCallbackStats, abortCallbackStats).first { it.name == name }

operator fun Processed.get(index: Int): List<CallbackStat> =
    listOf(scanCallbackStats, replyCallbackStats, abortCallbackStats)[index].stats

@JvmOverloads
fun Requests.processed(intent: Intent?, timeout: Long = 0L, unit: TimeUnit = TimeUnit.MILLISECONDS): Processed? =
    request(intent)?.let { processed(it, timeout, unit) }

fun Requests.processed(request: Request?): Processed? =
    request?.let { processed(it, 0L, TimeUnit.MILLISECONDS) }

/**
 * Null, blank and "N/A" all count as not available.
 */
fun available(s: String?): Boolean = !s.isNullOrBlank() && s != NOT_AVAILABLE

fun notAvailable(s: String?): Boolean = !available(s)

/**
 * The !! cannot throw, since available() has already rejected null.
 */
inline fun <T> String?.ifAvailable(block: (String) -> T): T? = if (available(this)) block(this!!) else null

inline fun String?.ifNotAvailable(block: () -> String): String = if (notAvailable(this)) block() else this!!

inline fun String?.nullIfNotAvailable(): String? = if (notAvailable(this)) null else this

@CheckResult
fun <T> outcomeOf(type: Class<out T>, value: T? = null, failure: Failure? = null): Outcome<T> =
    Outcome(type, value, failure)

@CheckResult
fun <T> outcomeOf(type: Class<T>, e: Throwable): Outcome<T> = outcomeOf(type, null, Failure(e))

@Suppress("UNCHECKED_CAST")
@CheckResult
fun <T> outcomeOf(value: T? = null, failure: Failure? = null): Outcome<T> =
    outcomeOf((value?.javaClass ?: Any::class.java) as Class<out T>, value, failure)

@CheckResult
fun outcomeOf(e: Throwable): Outcome<*> = outcomeOf(Any::class.java, e)

@Suppress("UNCHECKED_CAST")
@CheckResult
fun <T> _outcomeOf(e: Throwable): Outcome<T> = outcomeOf(e) as Outcome<T>

@CheckResult
@RequiresApi
fun <T, R> Outcome<T>.map(function: Function<T, R>): Outcome<R> = map { function.apply(it) }

@Suppress("UNCHECKED_CAST")
@CheckResult
inline fun <T, R> Outcome<T>.map(transform: (T) -> R): Outcome<R> {
    val failure = failure
    // A failure skips transform and is carried over unchanged.
    return if (failure != null) outcomeOf(null, failure) else outcomeOf(transform(value as T))
}

@AnyThread
inline fun <T> runForOutcome(caller: () -> T): Outcome<T> {
    return try {
        outcomeOf(caller())
    } catch (e: Throwable) {
        _outcomeOf(e)
    }
}

@AnyThread
fun <T> runForOutcome(callable: Callable<T>): Outcome<T> = runForOutcome<T> { callable.call() }

@AnyThread
@CheckResult
inline fun <T> forOutcomeCallback(crossinline block: (Outcome<T>) -> Unit): CallerCallback<T> =
    object : CallerCallback<T> {
        override fun onSuccess(request: Request?, result: T) {
            block(outcomeOf(result))
        }

        override fun onFailure(request: Request?, failure: Failure?) {
            block(outcomeOf(null, failure))
        }
    }

@AnyThread
@CheckResult
@RequiresApi
fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> =
    forOutcomeCallback<T> { predicate.test(it) }

@AnyThread
@CheckResult
inline fun <T> forResultCallback(crossinline block: (Result<T>) -> Unit): CallerCallback<T> =
    forOutcomeCallback<T> { block(it.toResult()) }

@AnyThread
@CheckResult
@RequiresApi
fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> =
    forResultCallback<T> { predicate.test(it) }

@AnyThread
@CheckResult
@RequiresApi
fun <T> forPromiseCallback(future: CompletableFuture<in T>): CallerCallback<T> = forOutcomeCallback<T> { outcome ->
    val failure = outcome.failure
    if (failure == null) {
        future.complete(outcome.value)
    } else {
        // The failure is wrapped in an IllegalStateException that carries its toString() text.
        future.completeExceptionally(IllegalStateException(failure.toString()))
    }
}

@SuppressLint("CheckResult")
@AnyThread
@CheckResult
@RequiresApi
fun <T> callPromise(consumer: Consumer<CallerCallback<T>>): CompletionStage<T> {
    val future = CompletableFuture<T>()
    // If the consumer never invokes the callback, the future never completes.
    consumer.accept(forPromiseCallback(future))
    return future
}

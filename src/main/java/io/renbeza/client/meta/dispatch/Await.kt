package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.Tier
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The one way an action is launched on a manager: [of] gives the launcher of a manager, whose
 * [await] submits an action and hands the request options on, while [launch] submits it and, when
 * its process blocks, waits until the request exists. The other launcher names forward here.
 */
class Await private constructor(private val dispatcher: RequestDispatcher<Action<*>>) {

    /** Submits [action] without blocking; [options] are applied to the request options. */
    fun await(action: Action<*>, requestCode: Long?, options: RequestHandlerOnRequestOptions?): Boolean =
        dispatcher.submitRequestWithOptions(action, requestCode, options)

    /**
     * Submits [action]; a blocking [process] waits up to [timeout] ms until its request is created,
     * which is then returned.
     */
    fun launch(
        action: ActionHolder<*>,
        requestCode: Long?,
        process: Action.Caller.Process?,
        options: RequestHandlerOnRequestOptions? = null,
        timeout: Long = TIMEOUT,
    ): Request? = dispatcher.submitAction(action, requestCode, process, timeout, options)

    companion object {

        /** How long a blocking launch waits for its request, in ms. */
        const val TIMEOUT = 30_000L

        /** The launcher of [manager], which must be a manager of this SDK. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun of(manager: Manager<*>): Await =
            Await(manager as? RequestDispatcher<Action<*>> ?: throw IllegalArgumentException("!manager: $manager"))

        /** Submits [action] and hands the created request, or the failure, to [callback]. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <A : Action<*>> requestFor(manager: Manager<A>, action: A, requestCode: Long?, callback: CallerCallback<Request>): Boolean =
            of(manager).dispatcher.submitCallback(callback, action, requestCode)

        /**
         * Submits [action] with [launcher] and suspends until its result, which is returned, or its
         * failure, which is thrown.
         */
        @JvmStatic
        suspend fun <R> call(launcher: Await, action: AwaitAction<R>, requestCode: Long?, options: RequestHandlerOnRequestOptions?): R & Any =
            suspendCancellableCoroutine { continuation ->
                action.requestCode = requestCode
                action.continuation = continuation
                launcher.await(action, requestCode, options)
            }

        /** Submits the list [action] on [manager] and suspends until all its chunks arrived, as [call]. */
        @JvmStatic
        suspend fun <T> callList(manager: Manager<*>, requestCode: Long?, action: AwaitListAction<T>): List<T> =
            suspendCancellableCoroutine { continuation ->
                action.requestCode = requestCode
                action.continuation = continuation
                of(manager).await(action, requestCode, null)
            }

        /**
         * Whether [operation] is a launch whose action callbacks run: a request handed out by
         * requestFor (1xx) or an awaiting launch (2xx).
         */
        @JvmStatic
        fun isAwaiting(operation: Int): Boolean = operation / 100 in 1..2

        /**
         * Describes a launched [action] as its [call], request code and [details], for example
         * "LoginRenbeza.call(42; force: true)@1b2c3d".
         */
        @JvmStatic
        @JvmOverloads
        fun describe(action: Any, call: String, requestCode: Long?, details: Any? = null): String =
            listOfNotNull(requestCode, details).joinToString("; ", "$call(", ")@") + Integer.toHexString(System.identityHashCode(action))

        /**
         * Checks that a [message] received for [request] can still be answered: the request is
         * processing and the message belongs to it. Returns the failure reason, or null.
         */
        @JvmStatic
        fun check(request: ManagedRequest, message: Any?, final: Boolean): ClientFailure? = when {
            request.disposed -> ClientFailure(code = 330, detailedCode = 91, origin = Tier.REMOTE, message = "disposed: $request")
            !final && request.state.final -> ClientFailure(code = 330, detailedCode = 124, origin = Tier.REMOTE, message = "final: $request - $message")
            else -> null
        }
    }
}

/** The launchers of the managers, see [Await.of]. */
typealias Managers = Await

/** Forwards to [Await.describe]. */
fun describeAction(action: Any, call: String, requestCode: Long?, details: Any? = null): String =
    Await.describe(action, call, requestCode, details)

/** Forwards to [Await.describe] for this action. */
fun Any.describe(call: String, requestCode: Long?, details: Any? = null): String =
    Await.describe(this, call, requestCode, details)

/** Forwards to [Await.describe] for this action. */
fun Any.toCallString(call: String, requestCode: Long?, details: Any? = null): String =
    Await.describe(this, call, requestCode, details)

/**
 * The lock of an [ActionHolder]: leaving [withLock] wakes the caller waiting in
 * [ActionHolder.await], also when it only starts waiting afterwards.
 */
class AwaitLock : ReentrantLock() {
    internal val changed = newCondition()
    internal var signalled = false
}

/** Runs [block] holding [lock], then wakes the waiter of the lock. */
inline fun <T> withLock(lock: AwaitLock, block: () -> T): T {
    lock.lock()
    try {
        return block()
    } finally {
        lock.signal()
        lock.unlock()
    }
}

@PublishedApi
internal fun AwaitLock.signal() {
    signalled = true
    changed.signalAll()
}

/**
 * Base of the objects a Caller.call builds and launches: holds what a blocking launch waits on
 * until the request of the action has been created.
 */
abstract class ActionHolder<R> {

    @JvmField
    val lock = AwaitLock()

    /** Whether the caller still waits for the request; false once its wait ended. */
    @Volatile
    var isAwaiting: Boolean = true
        private set

    /**
     * Waits, holding [lock], up to [timeout] ms until the request was handed over. The caller stops
     * awaiting either way, so a request handed over later is aborted. Returns whether it was.
     */
    fun await(timeout: Long): Boolean {
        var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
        while (!lock.signalled && nanos > 0L) {
            nanos = lock.changed.awaitNanos(nanos)
        }
        isAwaiting = false
        return lock.signalled
    }

    /** The base failure handling the callers run before their callback; it does not throw. */
    open fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {}

    /** Answers the awaited [response] with a failure of [code], giving [detail] as the reason. */
    fun fail(response: Action.Callback<*>, request: Request, code: Int, detail: Any?): Boolean =
        if (response is ResponseCallback<*>) response.failWithReason(request, code, null, "!$detail", Tier.LOCAL)
        else response.abort(request, code, "!$detail")
}

typealias ActionHandler<R> = ActionHolder<R>

typealias AwaitCallback<R> = ActionHolder<R>

typealias ActionBase = ActionHolder<Any?>

typealias ResultHandler<R> = ActionHolder<R>

typealias PendingRequest<R> = ActionHolder<R>

typealias RequestCallback<R> = ActionHolder<R>

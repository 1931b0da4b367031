package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import io.renbeza.client.Client
import io.renbeza.client.meta.logging.DelegatingLogger

/**
 * The context callbacks run in: posts them to their handler and tracks, per thread, the callback
 * running now and the error it raised, which [finish] then reports.
 */
object CallbackRegistry {

    /** The callback running on a thread, and the error parked while it runs. */
    private class Frame(val callbackId: Int, val handler: Handler, val outer: Frame?) {
        var error: Pair<Throwable?, Boolean> = NO_ERROR
    }

    private val NO_ERROR: Pair<Throwable?, Boolean> = null to false

    private val frames = ThreadLocal<Frame?>()

    /** The client whose callbacks run, if any. */
    val client: Client? get() = ClientRegistry.findClient()

    val log: DelegatingLogger? get() = client?.log

    val tracer: DelegatingLogger? get() = log

    /** The handler of the callback running now, else one on this thread's looper, else the main one. */
    fun currentHandler(): Handler = frames.get()?.handler ?: Looper.myLooper()?.let { Handler(it) } ?: MainThreadExecutor.handler

    /** Whether this thread runs the looper of [handler]. */
    fun isCurrentThread(handler: Handler?): Boolean = handler?.looper?.isCurrentThread == true

    /** Whether a callback already runs on this thread for [handler]. */
    fun isNested(handler: Handler?): Boolean = frames.get()?.let { it.handler === handler || handler == null } == true

    /** The id of the callback running now, else [default]. */
    fun dispatchingCallback(default: Int? = null): Int? = frames.get()?.callbackId ?: default

    /** Whether this thread is the main thread. */
    fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Parks the [error] of the running callback; rethrown by [finish] when its flag is set. */
    fun setFailure(error: Pair<Throwable?, Boolean>) {
        val frame = frames.get()
        if (frame != null) frame.error = error else finish(null, error.first, error.second)
    }

    /** Takes the error parked by the running callback. */
    fun takeFailure(): Pair<Throwable?, Boolean> {
        val frame = frames.get() ?: return NO_ERROR
        return frame.error.also { frame.error = NO_ERROR }
    }

    /** The error parked by the running callback, left in place. */
    fun lastFailure(): Pair<Throwable?, Boolean> = frames.get()?.error ?: NO_ERROR

    /** Reports the end of callback [callbackId]: its [error] is logged, and thrown when [rethrow]. */
    fun finish(callbackId: Int?, error: Throwable?, rethrow: Boolean) {
        if (error == null) return
        log?.log(6, error, "Callback %s raised: %s", CallbackNames.describe(callbackId, true), error)
        if (rethrow) throw error
    }

    /** Runs [dispatch] as callback [callbackId] on [handler]'s thread, now when already on it. */
    fun post(handler: Handler, callbackId: Int, request: ManagedRequest? = null, delay: Long = 0L, ifDisposed: Boolean = false, dispatch: () -> Unit): Boolean {
        val task = Runnable {
            if (request?.disposed != true || ifDisposed) run(handler, callbackId, dispatch)
        }
        return if (delay <= 0L) handler.post(task) else handler.postDelayed(task, delay)
    }

    /** Runs [dispatch] right away when on [handler]'s thread and returns null, else returns [handler]. */
    fun dispatchNow(handler: Handler, callbackId: Int, request: ManagedRequest?, ifDisposed: Boolean, dispatch: () -> Unit): Handler? {
        if (!isCurrentThread(handler)) return handler
        if (request?.disposed != true || ifDisposed) run(handler, callbackId, dispatch)
        return null
    }

    /** Same as [dispatchNow], running [block]. */
    fun resolveHandler(handler: Handler, callbackId: Int, request: ManagedRequest?, ifDisposed: Boolean, block: () -> Unit): Handler? =
        dispatchNow(handler, callbackId, request, ifDisposed, block)

    /** Runs [block] as [scope]'s callback, returning what it raised instead of throwing. */
    fun <S> execute(scope: S, block: (S) -> Unit): Throwable? =
        try {
            block(scope)
            null
        } catch (e: Throwable) {
            log?.log(6, e, "Callback raised: %s", scope)
            e
        }

    /** The value of [block], or null when it raised. */
    fun <T> execute(wait: Boolean, block: () -> T?): T? = try {
        block()
    } catch (e: Throwable) {
        if (wait) throw e else null
    }

    /** Reports [reason], raised by a callback of [delegate], as in [finish]. */
    fun dispatch(delegate: Any, reason: Any, ctor: Boolean) {
        val error = reason as? Throwable ?: IllegalStateException("$reason")
        log?.log(if (ctor) 5 else 6, error, "Callback delegate %s raised: %s", delegate, reason)
    }

    private fun run(handler: Handler, callbackId: Int, dispatch: () -> Unit) {
        val frame = Frame(callbackId, handler, frames.get())
        frames.set(frame)
        try {
            dispatch()
        } catch (e: Throwable) {
            frame.error = e to false
        } finally {
            frames.set(frame.outer)
            finish(callbackId, frame.error.first, frame.error.second)
        }
    }

    // The names the dispatch code also calls these by.
    val handler: Handler get() = currentHandler()
    val mainThread: Boolean get() = onMainThread()
    var pendingError: Pair<Throwable?, Boolean>
        get() = takeFailure()
        set(value) = setFailure(value)
    fun handler(): Handler = currentHandler()
    fun current(): Pair<Throwable?, Boolean> = takeFailure()
    fun failure(): Pair<Throwable?, Boolean> = takeFailure()
    fun takeError(): Pair<Throwable?, Boolean> = takeFailure()
    fun pendingError(): Pair<Throwable?, Boolean> = takeFailure()
    fun setCurrent(error: Pair<Throwable?, Boolean>) = setFailure(error)
    @JvmName("putPendingError")
    fun setPendingError(error: Pair<Throwable?, Boolean>) = setFailure(error)
    fun recordError(error: Pair<Throwable?, Boolean>) = setFailure(error)
    fun isCurrent(handler: Handler?): Boolean = isCurrentThread(handler)
    fun isDispatchThread(handler: Handler?): Boolean = isCurrentThread(handler)
    fun isOwnHandler(handler: Handler?): Boolean = isCurrentThread(handler)
    fun sticky(): Boolean = onMainThread()
    fun nestedState(): Boolean = onMainThread()
    fun currentState(): Boolean = onMainThread()
    fun isInterrupted(): Boolean = onMainThread()
    fun isCancelled(): Boolean = onMainThread()
    fun complete(callbackId: Int?, error: Throwable?, rethrow: Boolean) = finish(callbackId, error, rethrow)
    fun finishCallback(callbackId: Int?, error: Throwable?, rethrow: Boolean) = finish(callbackId, error, rethrow)
    fun report(callbackId: Int?, error: Throwable?, rethrow: Boolean) = finish(callbackId, error, rethrow)
    fun label(callbackId: Int?, withId: Boolean = false): String? = CallbackNames.describe(callbackId, withId)
    fun logger(): DelegatingLogger? = log
    fun errorLogger(): DelegatingLogger? = log
    fun client(): Client? = client
    fun context(): Client? = client
    fun callbackId(): Int? = dispatchingCallback()
    fun callbackId(current: Any?, default: Int?): Int? = dispatchingCallback(default)
    fun callbackIdOf(current: Any?, default: Int?): Int? = dispatchingCallback(default)
    fun currentCallback(): Int? = dispatchingCallback()
}

typealias Dispatch = CallbackRegistry

typealias CallbackDispatcher = CallbackRegistry

typealias CallbackContext = CallbackRegistry

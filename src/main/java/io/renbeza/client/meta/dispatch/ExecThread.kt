package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.meta.logging2.Log2

/**
 * A handler thread callbacks run on: its [name], whether threads get renamed while a callback
 * runs, and the stats of the callbacks it ran.
 */
interface ExecThread {

    val name: String

    val threadNaming: Boolean

    val execStats: RequestStats

    val waitStats: RequestStats

    val thread: Thread?

    val collectStatistics: Boolean

    val log: Log2?
        get() = CallbackRegistry.log

    /** Whether this thread takes no more callbacks. */
    val disposed: Boolean
        get() = isClosing() || thread?.isAlive != true

    fun isClosing(): Boolean

    fun setClosing(value: Boolean)

    fun isOnLooperThread(): Boolean

    /** Stops taking callbacks; only the first call succeeds, and [dump] logs the stats. */
    fun shutdown(dump: Boolean): Boolean {
        synchronized(this) {
            if (isClosing()) return false
            setClosing(true)
        }
        if (dump) log?.log(4, "Handler shut down: %s - %s", this, execStats)
        return true
    }

    fun close() {
        shutdown(false)
    }

    companion object {

        /** Runs what [handler] has queued so far before returning, unless called on its thread. */
        @JvmStatic
        fun flush(handler: Handler): Boolean {
            if (handler.looper.isCurrentThread) return false
            val latch = java.util.concurrent.CountDownLatch(1)
            return handler.post { latch.countDown() } && latch.await(5, java.util.concurrent.TimeUnit.SECONDS)
        }
    }
}

typealias NamedHandler = ExecThread

typealias DispatchHandler = ExecThread

/** Marks the main thread in descriptions of handlers. */
enum class ThreadKind {
    MAIN,
}

/**
 * A handler that runs named callbacks on [looper], by default the main one: the base of handlers
 * that run them elsewhere, such as on a coroutine dispatcher.
 */
abstract class ThreadedHandler(
    final override val name: String,
    tiedThread: Boolean,
    looper: android.os.Looper = android.os.Looper.getMainLooper(),
) : Handler(looper), ExecThread {

    final override val threadNaming: Boolean = tiedThread

    @Volatile
    private var closing = false

    final override val execStats: RequestStats = RequestStats(name, "exec", Long.MAX_VALUE)

    final override val waitStats: RequestStats = RequestStats(name, "wait", Long.MAX_VALUE)

    override val thread: Thread? get() = looper.thread

    override val collectStatistics: Boolean get() = true

    override fun isClosing(): Boolean = closing

    override fun setClosing(value: Boolean) {
        closing = value
    }

    /** Whether this handler still dispatches callbacks. */
    open fun getDispatchable(): Boolean = !closing

    /** Drops [callback] from the queue of this handler. */
    fun recycle(callback: Runnable) = removeCallbacks(callback)
}

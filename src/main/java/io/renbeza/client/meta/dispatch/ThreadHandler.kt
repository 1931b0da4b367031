/*
 * An Android Handler bound to the looper of a supplied plain Handler, serving as an ExecThread
 * that carries a name and wait and exec statistics. Every message it sends is tagged with its
 * name, so shutdown can later remove exactly those messages. Sending fails, and the handler closes
 * itself, once it is disposed or once the looper refuses the message. Shutdown runs its cleanup
 * only when the base shutdown returns true, and it quits or closes only off the main looper when
 * closing was requested.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.renbeza.client.meta.util.ObjectFormatter

import java.io.Closeable

internal class ThreadHandler : Handler, ExecThread {

    @Volatile
    private var closing = false

    private val threadName: String
    override val threadNaming: Boolean

    private var handler: Handler?

    private val mainThread: Boolean
    private val closeHandler: Boolean
    private val waitStatsLazy: Lazy<RequestStats>
    private val execStatsLazy: Lazy<RequestStats>
    override var thread: Thread?

    internal val trackable: Boolean

    override val collectStatistics get() = trackable

    constructor(name: String, handler: Handler, threadNaming: Boolean, close: Boolean, waitStats: RequestStats?, execStats: RequestStats?) : super(handler.looper) {
        this.threadName = name
        this.threadNaming = threadNaming

        // Only the given handler's looper feeds the base Handler, so wrapping another
        // ThreadHandler is rejected with an exception.
        if (handler is ThreadHandler)
            throw ErrorFactory.bind(IllegalArgumentException("!$handler", null), CallbackRegistry.client)

        // Statistics are created on first read unless supplied; with PUBLICATION, concurrent first
        // reads may each build one, but only one value is kept.
        this.waitStatsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { waitStats ?: RequestStats(name, "wait", Long.MAX_VALUE) }
        this.execStatsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { execStats ?: RequestStats(name, "exec", Long.MAX_VALUE) }
        this.handler = handler
        mainThread = looper == Looper.getMainLooper()
        // A main-looper handler is never quit or closed, even when close is true.
        closeHandler = close && !mainThread
        trackable = true
        thread = looper.thread
    }

    constructor(name: String, handler: Handler, threadNaming: Boolean, close: Boolean)
            : this(name, handler, threadNaming, close, null, null)

    constructor(name: String, looper: Looper, threadNaming: Boolean, close: Boolean)
            : this(name, Handler(looper), threadNaming, close)

    /** Returns a handler for the current looper if it differs from this one, else this */
    fun createVariant(): ThreadHandler {
        // Returns this when the calling thread has no looper or has this one; otherwise the new
        // variant shares these statistics, forcing their creation.
        return Looper.myLooper()?.takeIf { it !== looper }?.let { looper ->
            ThreadHandler(
                    name = threadName,
                    handler = Handler(looper),
                    threadNaming = threadNaming,
                    close = closeHandler,
                    waitStats = waitStatsLazy.value,
                    execStats = execStatsLazy.value
            )
        } ?: this
    }

    /** Close this thread handler, idempotent */
    override fun shutdown(dump: Boolean): Boolean {
        if (super.shutdown(dump)) {

            // Close the handler if closeable, else quit the looper
            if (closeHandler) {
                (handler as? Closeable)?.close() ?: looper.quit()
            }

            // Release references and pending messages
            handler = null
            thread = null
            // Uses the name as the token, so only messages tagged in sendMessageAtTime are
            // removed.
            removeCallbacksAndMessages(threadName)
            return true
        }
        return false
    }

    /** Tags [msg] with the name; closes when disposed or when the handler is dead */
    override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
        if (disposed) {
            close()
            return false
        }

        // Overwrites any obj the caller set.
        msg.obj = threadName
        // Handler returns false here when the target looper is quitting.
        if (!super.sendMessageAtTime(msg, uptimeMillis)) {
            log?.log(6, "Handler is dead: %s", this@ThreadHandler)
            close()
            return false
        }

        return true
    }

    /** For debugging purposes */
    override fun toString(): String {
        return ObjectFormatter.format(
                this,
                mainThread.takeIf { it }?.let { ThreadKind.MAIN },
                thread?.id,
                trackable
        )
    }

    override fun setClosing(value: Boolean) {
        closing = value
    }

    override val execStats: RequestStats
        get() = execStatsLazy.value

    override val name: String
        get() = threadName

    override fun isClosing(): Boolean {
        return closing
    }

    override val waitStats: RequestStats
        get() = waitStatsLazy.value

    override fun isOnLooperThread(): Boolean {
        return looper == Looper.myLooper()
    }
}

package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue

/**
 * Creates the named handlers callbacks run on, each on its own looper thread unless one is given.
 */
internal object HandlerFactory {

    /** A handler on the looper of [handler], or on a new thread when there is none. */
    @JvmStatic
    fun create(name: String, handler: Handler?, threadNaming: Boolean, close: Boolean): Handler =
        if (handler != null) ThreadHandler(name, handler, threadNaming, close) else create(name, null as Looper?, threadNaming, close)

    /** A handler on [looper], or on a new thread when there is none. */
    @JvmStatic
    fun create(name: String, looper: Looper?, threadNaming: Boolean, close: Boolean): Handler =
        // A thread created here is always quit on close, whatever close says.
        ThreadHandler(name, looper ?: HandlerThread(name).apply { start() }.looper, threadNaming, close || looper == null)

    /** A handler on a new thread of the given [priority]. */
    @JvmStatic
    fun create(name: String, threadNaming: Boolean, priority: Int): Handler =
        // HandlerThread.getLooper waits until the new thread has prepared its looper.
        ThreadHandler(name, HandlerThread(name, priority).apply { start() }.looper, threadNaming, true)

    /**
     * Closes [handler]: shuts a named handler down, else quits its own looper. The main looper is
     * never quit. Null without a handler, false when nothing was closed.
     */
    @JvmStatic
    fun close(handler: Handler?): Boolean? {
        val looper = handler?.looper ?: return null
        if (handler is ExecThread) return handler.shutdown(false)
        if (looper == Looper.getMainLooper()) return false
        // quitSafely still delivers messages that are already due, then stops the loop.
        looper.quitSafely()
        return true
    }

    /** Whether the looper thread of [handler] is alive. */
    @JvmStatic
    fun isAlive(handler: Handler?): Boolean = handler?.looper?.thread?.isAlive == true
}

/**
 * A handler whose looper runs on a thread of [executor]; closing it quits the looper and frees the
 * thread.
 */
@Suppress("FunctionName")
internal fun ExecutorHandler(name: String, executor: Executor, threadNaming: Boolean, close: Boolean): Handler {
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
    // The looper created here is always quit on close, whatever close says.
    return ThreadHandler(name, ready.take(), threadNaming, true)
}

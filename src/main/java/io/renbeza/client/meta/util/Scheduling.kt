package io.renbeza.client.meta.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Trace
import io.renbeza.client.meta.logging2.Log2

/** Runs work on handlers. */
object Scheduling {

    fun handlerOf(source: Any?): Handler? = source as? Handler

    /** The looper of a looper, handler or handler thread, or null. */
    fun looperOf(source: Any): Looper? = when (source) {
        is Looper -> source
        is Handler -> source.looper
        is HandlerThread -> source.looper
        else -> null
    }

    /** True for a handler on the main thread. */
    fun isMarked(handler: Handler): Boolean = handler.looper == Looper.getMainLooper()

    /**
     * Runs [block] on [handler] after [delay] ms, posted with [token]; returns the task, or null
     * (reported to [log]) when the handler no longer takes work.
     */
    fun schedule(handler: Handler, delay: Long, log: Log2?, tag: String, token: Any?, block: () -> Unit): Runnable? {
        val task = Runnable(block)
        if (handler.postDelayed(task, token, delay)) return task
        log?.log(5, "Not scheduled: %s on %s", tag, handler)
        return null
    }

    /** Runs [block] on [handler]; false when the handler no longer takes work. */
    fun execute(handler: Handler, block: () -> Unit): Boolean = handler.post(block)

    /** Runs [block] in a trace section named by [label] and [key]. */
    fun <R> traced(key: Any?, label: String, block: () -> R): R {
        Trace.beginSection("$label:$key".take(127))
        try {
            return block()
        } finally {
            Trace.endSection()
        }
    }

}

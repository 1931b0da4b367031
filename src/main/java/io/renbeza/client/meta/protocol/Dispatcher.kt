package io.renbeza.client.meta.protocol

import android.os.Handler

/**
 * Runs the delayed work of the protocol, such as reply timeouts, on [handler].
 */
open class Dispatcher(val handler: Handler) {

    /** Runs [block] on the handler after [delay] ms; the returned task cancels it. */
    fun schedule(delay: Long, tag: String?, block: () -> Unit): Runnable =
        Runnable(block).also { handler.postDelayed(it, tag, delay) }

    fun cancel(task: Runnable) = handler.removeCallbacks(task)

    override fun toString(): String = "Dispatcher[$handler]"

}

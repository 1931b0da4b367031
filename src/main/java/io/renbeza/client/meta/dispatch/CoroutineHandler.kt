/*
 * Android handler that passes each posted `Runnable` to a coroutine dispatcher with its context,
 * instead of running it on the looper. A successful `shutdown` drops the dispatcher and context.
 * After that, and for any message without a callback or whose dispatch throws, `dispatchMessage`
 * closes the handler.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import android.os.Message
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

internal class CoroutineHandler(
    context: CoroutineContext,
    dispatcher: CoroutineDispatcher,
    name: String,
    tiedThread: Boolean,
) :
    ThreadedHandler(name = name, tiedThread = tiedThread) {

    /**
     * Nothing in this class sets it to true.
     */
    private var dispatchable = false
    private var context: CoroutineContext? = context
    private var dispatcher: CoroutineDispatcher? = dispatcher

    override fun getDispatchable() = dispatchable
    /**
     * Reports false once the handler is disposed, even on its own looper thread.
     */
    override fun isOnLooperThread() = !disposed && looper == Looper.myLooper()

    override fun shutdown(dump: Boolean): Boolean {
        return if (super.shutdown(dump)) {
            context = null
            dispatcher = null
            true
        } else {
            false
        }
    }

    override fun dispatchMessage(msg: Message) {
        val callback = msg.callback
        if (callback != null) {
            // The fields are copied to locals because `shutdown` can null them, so the check and
            // the dispatch use the same pair.
            val context = this.context
            val dispatcher = this.dispatcher
            if (context != null && dispatcher != null) {
                try {
                    dispatcher.dispatch(context, callback)
                    return
                } catch (e: Exception) {
                    // After a dispatch that throws, the callback is recycled and execution falls
                    // through to `close()`.
                    log?.log(6, e, "Coroutine handler dispatch exception: %s", this)
                    recycle(callback)
                }
            }
        }
        close()
    }
}

package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.Request
import io.renbeza.client.meta.protocol.Envelope
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The queue of a dispatcher: creates the requests submitted to it, and hands those that process
 * to the [Sender] of the transport, at most [RequestDispatcher.concurrencyLimit] at a time.
 */
class RequestQueue<A : Action<*>>(private val dispatcher: RequestDispatcher<A>) {

    /** Sends a request to the Renbeza app; the replies go to its callback. */
    interface Sender {
        fun send(request: ManagedRequest, callback: ActionCallback): Boolean

        /** Sends the [answer] to the [event] of the app for [request], or the [failure] that ended it. */
        fun answer(request: ManagedRequest, event: Envelope, answer: Any?, failure: ClientFailure?)

        /** Tells the app that the processing [request] was aborted with [failure]. */
        fun abort(request: ManagedRequest, failure: ClientFailure?)
    }

    /** The reasons logged against this queue, see [RequestDispatcher.logReason]. */
    val reasons: MutableList<String> = CopyOnWriteArrayList()

    private val active = ConcurrentHashMap<String, ActionCallback>()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Creates the request of [info] and hands it to [callback] on [handler]; false when it could
     * not be posted.
     */
    fun submit(info: ActionInvocation<A>, handler: Handler, requestCode: Long?, callback: (Request) -> Unit): Boolean {
        val requestId = MessageEnvelopes.create(Entity.POS.name, info.messageId, requestCode)
        val request = ManagedRequest.create(dispatcher, dispatcher.createOptions(requestId), info, handler, requestCode, (sender as? RemoteLink)?.component, null)
        dispatcher.requests.add(request)
        return CallbackRegistry.post(handler, 10, request) { callback(request) }
    }

    /** Whether as many requests process as may at once. */
    fun isBusy(): Boolean = active.size >= dispatcher.concurrencyLimit

    /** Whether any request is processing. */
    fun isActive(): Boolean = active.isNotEmpty()

    /**
     * Hands [request] to the sender, with the [callback] its replies go to; false when the queue
     * is busy or no transport is attached, so the request is not processed.
     */
    fun acquire(request: ManagedRequest, callback: ActionCallback): Boolean {
        val link = sender ?: return false
        if (isBusy() || active.putIfAbsent(request.id, callback) != null) return false
        if (!link.send(request, callback)) {
            active.remove(request.id)
            return false
        }
        return true
    }

    /** Ends the processing of [request]. */
    fun release(request: ManagedRequest) {
        active.remove(request.id)
    }

    /** Runs [block] after [delay] ms, replacing what was scheduled for [key]. */
    fun schedule(delay: Long, key: String, block: () -> Unit): Boolean {
        handler.removeCallbacksAndMessages(key)
        return handler.postAtTime({ block() }, key, android.os.SystemClock.uptimeMillis() + delay)
    }

    /** Aborts every request still processing with [code] for [reason]. */
    fun disposeAll(code: Int, reason: String) {
        handler.removeCallbacksAndMessages(null)
        for (callback in active.values) {
            callback.request.abortRequest(-code, reason)
        }
        active.clear()
    }

    companion object {
        /** The link to the Renbeza app, set by the transport. */
        @Volatile
        @JvmStatic
        var sender: Sender? = null
    }
}

/**
 * Where the replies to a processing [request] go: each is dispatched as a message of the request,
 * and a failure completes it, as does a completion, with its result or with none.
 */
class ActionCallback(private val dispatcher: RequestDispatcher<*>, val request: ManagedRequest) {

    /** Dispatches the reply [message] carrying [data]. */
    fun onMessage(message: Envelope, data: Any?) {
        dispatcher.dispatchMessage(request, message, data) { managed, _, result, failure, complete ->
            if (complete || failure != null) dispatcher.applyResult(managed, result, failure)
        }
    }
}

/** Creates the envelopes that identify requests. */
object MessageEnvelopes {

    /** A new request id of [entity] for [messageId] with a fresh UUID, created now. */
    @JvmStatic
    fun create(entity: String, messageId: io.renbeza.client.meta.protocol.MessageId2?, requestCode: Long?): io.renbeza.client.meta.protocol.MessageEnvelope {
        val id = UUID.randomUUID()
        return io.renbeza.client.meta.protocol.MessageEnvelope(entity, messageId, id, id.toString(), requestCode, null, null, System.currentTimeMillis(), null)
    }
}

typealias BaseRequestOptions = RequestOptionsImpl

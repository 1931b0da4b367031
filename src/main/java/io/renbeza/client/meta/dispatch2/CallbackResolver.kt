package io.renbeza.client.meta.dispatch2

import android.content.Context
import android.os.Bundle
import android.os.Messenger
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.util.ProcessId

/**
 * Reads incoming calls for the actions of receivers and keeps the reply target of the action
 * running on each thread.
 */
class CallbackResolver private constructor() {

    /** The failure handler of [scope], if it is one. */
    fun resolve(scope: Any): ExceptionHandler? = scope as? ExceptionHandler

    /**
     * Reads the call in [args] to [action]: its sequence, reply target, sending time and process,
     * and the error it carries. A sender outside the app fails the call when [enforceProcess].
     * Until [afterInvoke], the reply target is [current] on this thread.
     */
    fun prepare(context: Context, action: Dispatcher, enforceProcess: Boolean, args: Bundle, replyTo: Messenger?): Prepared {
        val sequenceKey = "_" + RemoteCallFacade.sequenceKey()
        val sequence = if (args.containsKey(sequenceKey)) args.getInt(sequenceKey) else null
        val sender = args.getString("_" + RemoteCallFacade.processKey())
        val reply = args.getString("_" + RemoteCallFacade.replyKey())?.let {
            Dispatcher(it, action.process, sequence = sequence, messenger = replyTo)
        }
        val dispatcher = Dispatcher(action.name, action.process, action.target, action.command, sequence, replyTo, reply, action.token)
        val error = when {
            enforceProcess && !ProcessId.isOwnProcess(context, sender) -> ExceptionState("!process: $sender", dispatcher)
            else -> args.getString("_" + RemoteCallFacade.errorKey())?.let { ExceptionState(it, dispatcher) }
        }
        replyTarget.set(reply)
        return Prepared(dispatcher, args.getLong("_" + RemoteCallFacade.timeKey()), sender, error)
    }

    /** Ends the call to [dispatcher] in [process]; a reply it expected and did not get is reported to [log]. */
    fun afterInvoke(process: ProcessId, dispatcher: Dispatcher, log: Log2?) {
        replyTarget.remove()
        val reply = dispatcher.resolve().second
        if (reply != null && !reply.isReplied) {
            log?.log(5, "No reply to %s in %s", dispatcher, process)
        }
    }

    /** A call as read: its [dispatcher], sending [timestamp] and [process], and the [error] it carries. */
    class Prepared(val dispatcher: Dispatcher, val timestamp: Long, val process: String?, val error: ExceptionState?)

    companion object {

        @JvmField
        val instance = CallbackResolver()

        private val replyTarget = ThreadLocal<Dispatcher?>()

        /** The action to reply to from the action running on this thread, if any. */
        val current: Dispatcher?
            get() = replyTarget.get()

    }

}

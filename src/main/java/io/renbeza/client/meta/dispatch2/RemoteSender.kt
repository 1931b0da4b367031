package io.renbeza.client.meta.dispatch2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.renbeza.client.meta.logging2.LogProvider
import io.renbeza.client.meta.platform.BundleWriter
import io.renbeza.client.meta.util.ProcessId
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.absoluteValue

/** What a proxy of a remote interface also is: the handle of the module [process] it calls. */
interface RemoteHandler {

    val process: ProcessId

}

/**
 * The remote end of a proxy of [type]: each call on the proxy is sent to the module [process], as a
 * broadcast within the app (with [permission]) or through the messenger of the call it replies to.
 * Failures go to [fallback]; a call that cannot be sent returns [connectionError] when it fits.
 */
class RemoteSender<T>(
    val context: Context,
    val process: ProcessId,
    private val fallback: ExceptionHandler,
    private val connectionError: Any? = null,
    private val log: LogProvider? = null,
    private val type: Class<T>? = null,
    private val permission: String? = null,
) : InvocationHandler {

    @Volatile
    private var proxy: Any? = null

    /** The calls captured on this thread by [sendCall], instead of being sent. */
    private val captured = ThreadLocal<MutableList<Pair<Dispatcher, List<Any?>>>?>()

    private val sequence = AtomicInteger()

    fun attach(proxy: Any): Any {
        this.proxy = proxy
        return proxy
    }

    fun logger(): LogProvider? = log

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val params = args ?: emptyArray()
        return when (method.declaringClass) {
            Any::class.java -> when (method.name) {
                "equals" -> proxy === params.firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                else -> toString()
            }
            ExceptionHandler::class.java -> fallback.onError(params[0]!!, params[1] as ExceptionState)
            RemoteHandler::class.java -> process
            else -> call(method, params)
        }
    }

    /** Sends a call of [method]; a leading Context argument stays local. */
    private fun call(method: Method, params: Array<out Any?>): Any? {
        val action = RemoteCallFacade.resolveAction(method, process, true).first!!
        val local = method.parameterTypes.firstOrNull()?.let { Context::class.java.isAssignableFrom(it) } == true
        val args = params.asList().let { if (local) it.drop(1) else it }
        val calls = captured.get()
        if (calls != null) {
            calls.add(action to args)
        } else {
            try {
                send(action, args, null, sequence.incrementAndGet(), null)
            } catch (e: Exception) {
                fallback.onError(this, ExceptionState("!call", action, method, e))
                return connectionError?.takeIf { method.returnType.kotlin.javaObjectType.isInstance(it) } ?: defaultOf(method.returnType)
            }
        }
        return defaultOf(method.returnType)
    }

    /**
     * Captures the one call [send] makes on the proxy, builds the receiver of its reply with
     * [factory] and sends the call with that receiver as its reply target, to be answered within
     * [timeout] ms. A call that cannot be sent fails the receiver with a recoverable error.
     */
    fun <C> sendCall(timeout: Long, send: T.() -> Any?, callback: C, factory: (Dispatcher, C) -> ActionReceiver): ActionReceiver {
        val calls = ArrayList<Pair<Dispatcher, List<Any?>>>()
        captured.set(calls)
        try {
            @Suppress("UNCHECKED_CAST")
            (proxy as T).send()
        } finally {
            captured.remove()
        }
        val (action, args) = calls.singleOrNull() ?: throw ExceptionState("!calls: ${calls.size}", process)
        val receiver = factory(action, callback)
        try {
            send(action, args, receiver.actionNames.singleOrNull(), sequence.incrementAndGet(), null)
            log?.log?.log(3, "Sent %s, reply within %d ms to %s", action, timeout, receiver)
        } catch (e: Exception) {
            receiver.release()
            receiver.onError(receiver, ExceptionState("!send", action, cause = e))
        }
        return receiver
    }

    /** Replies [value] to [action]: a pair as two arguments, a failure as its error, anything else as one argument. */
    fun send(action: Dispatcher, value: Any?) {
        val args = when (value) {
            is Pair<*, *> -> listOf(value.first, value.second)
            is Throwable -> emptyList()
            else -> listOf(value)
        }
        send(action, args, null, -(action.sequence ?: 0).absoluteValue, value as? Throwable)
    }

    private fun send(action: Dispatcher, args: List<Any?>, reply: String?, sequence: Int, error: Throwable?) {
        val bundle = Bundle()
        bundle.putString("_" + RemoteCallFacade.actionKey(), action.name)
        bundle.putInt("_" + RemoteCallFacade.sequenceKey(), sequence)
        bundle.putLong("_" + RemoteCallFacade.timeKey(), System.currentTimeMillis())
        bundle.putString("_" + RemoteCallFacade.processKey(), ProcessId.currentProcessName() ?: context.packageName)
        reply?.let { bundle.putString("_" + RemoteCallFacade.replyKey(), it) }
        error?.let { bundle.putString("_" + RemoteCallFacade.errorKey(), it.message ?: it.toString()) }
        args.forEachIndexed { index, value ->
            if (value is Enum<*>) bundle.putInt("$index.o", value.ordinal)
            else BundleWriter.write(log?.log, "", index.toString(), value, bundle)
        }
        val messenger = action.messenger
        if (messenger != null) {
            messenger.sendBundle(bundle)
        } else {
            context.sendBroadcast(Intent(action.name).setPackage(context.packageName).putExtras(bundle), permission)
        }
    }

    override fun toString(): String = "Sender[$process; ${type?.simpleName}]"

    private companion object {

        /** The value a call of [type] returns locally: zero or false for a primitive, else null. */
        fun defaultOf(type: Class<*>): Any? =
            if (type.isPrimitive && type != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null

    }

}

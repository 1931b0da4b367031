/*
 * Creates dynamic proxies whose interface calls go through a RemoteSender to another process, and
 * wraps callbacks with fallback states. The send-with-callback functions first get the
 * RemoteSender back from a proxy. They then build a request receiver and register it with a
 * timeout that fires the callback with its initial state. That receiver is passed to sendCall. The
 * Messenger helpers wrap a Bundle in a Message and copy a sequence integer into arg2.
 */
package io.renbeza.client.meta.dispatch2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogProvider
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.ModuleResolver
import io.renbeza.client.meta.util.ProcessId
import java.lang.reflect.Proxy

/**
 * The type must be an interface; otherwise require throws IllegalArgumentException with "!" plus
 * the type. A missing exceptionHandler is replaced by an empty ExceptionHandler object.
 */
@JvmOverloads
fun <T> Context.createProxy(
      type: Class<T>,
      process: ProcessId,
      logProvider: LogProvider? = null,
      permission: String? = null,
      exceptionHandler: ExceptionHandler? = null,
      connectionError: Any? = null,
): T = require(type.isInterface) { "!${type}" }.let {

   val sender = RemoteSender(this,
                             process,
                             exceptionHandler ?: object: ExceptionHandler {},
                             connectionError,
                             logProvider,
                             type,
                             permission)

   // The proxy implements the requested interface plus ExceptionHandler and RemoteHandler, and the
   // sender, as InvocationHandler, receives every call.
   val proxy = Proxy.newProxyInstance(type.classLoader,
                                      arrayOf(type,
                                              ExceptionHandler::class.java,
                                              RemoteHandler::class.java),
                                      sender)

   // The value attach returns for the proxy is cast unchecked to T.
   @Suppress("UNCHECKED_CAST")
   sender.attach(proxy) as T

}

/**
 * Resolves the module and affiliation to a ProcessId through ModuleResolver, then calls the
 * process overload.
 */
@JvmOverloads
fun <T> Context.createProxy(
   type: Class<T>,
   module: String,
   affiliation: Affiliation,
   logProvider: LogProvider? = null,
   permission: String? = null,
   exceptionHandler: ExceptionHandler? = null,
   connectionError: Any? = null,
): T = createProxy(type,
                   ModuleResolver.resolve(this, module, affiliation),
                   logProvider,
                   permission,
                   exceptionHandler,
                   connectionError)

// CALLBACKS

fun <R, S> StateCallback<R, S>.withDefaultState(state: S): StateCallback<R, S> =
         FallbackCallback(this) { state }

/**
 * The lambda ignores the ExceptionState and always returns the given state, so this state is also
 * delivered for non-recoverable errors.
 */
fun <S> SingleStateCallback<S>.withDefaultSingleState(state: S): SingleStateCallback<S> =
         FallbackSingleCallback(this) { state }

fun <R, S> StateCallback<R, S>.withFallback(exceptionState: (ExceptionState) -> S?): StateCallback<R, S> =
         FallbackCallback(this, exceptionState)

fun <S> SingleStateCallback<S>.withFallbackSingle(exceptionState: (ExceptionState) -> S?): SingleStateCallback<S> =
         FallbackSingleCallback(this, exceptionState)

// ACTIONS

@JvmOverloads
fun <T: Any, S> T.sendWithCallback(
   type: Class<S>,
   callback: SingleStateCallback<S>?,
   timeout: Long? = null,
   payload: Any? = null,
   forTunnel: Boolean = false,
   send: T.() -> Any?
): Any? = asSender<T>().let { sender ->

   // ms
   val timeoutRef = (timeout ?: 16500L)
   // A null callback is replaced by a no-op, so sendCall always gets a callback. The cast is
   // unchecked because the no-op is typed Any?.
   @Suppress("UNCHECKED_CAST")
   sender.sendCall(timeoutRef,
                   send,
                   callback ?: object: SingleStateCallback<Any?> {
                      override fun invoke(state: Any?) {
                         // noop
                      }
                   } as SingleStateCallback<S>
   ) { action, callback ->

      SingleCallbackRequest(
         sender.context,
         action.fork(),
         payload,
         forTunnel,
         sender.logger(),
         callback,
         type
      ).also {
         // When the timeout elapses (16500 ms by default), the callback receives initialState,
         // which is null unless overridden.
         it.register(timeoutRef) { _ ->
            // fallback: invoke with the initial state
            callback(callback.initialState)
         }
      }

   }

}

/**
 * The reified S supplies the Class argument for the non-inline overload.
 */
inline fun <T: Any, reified S> T.sendWithCallback(callback: SingleStateCallback<S>,
                        timeout: Long? = null,
                        handlerOrLooper: Any? = null,
                        forTunnel: Boolean = false, noinline send: T.() -> Any?
): Any? = sendWithCallback(S::class.java, callback, timeout, handlerOrLooper, forTunnel, send)

@JvmOverloads
fun <T, R, S> T.sendWithCallbackPair(
   typeR: Class<R>,
   typeS: Class<S>,
   callback: StateCallback<R, S>,
   timeout: Long? = null,
   payload: Any? = null,
   forTunnel: Boolean = false,
   send: T.() -> Any?
): Any? = asSender<T>().let { sender ->

   // ms
   val timeoutRef = (timeout ?: 31500L)
   // Follows the same flow as sendWithCallback, but builds a CallbackRequest typed by both reply
   // classes and defaults to 31500 ms.
   sender.sendCall(timeoutRef, send, callback) { action, callback ->

      CallbackRequest(
         sender.context,
         action.fork(),
         payload,
         forTunnel,
         sender.logger(),
         callback,
         typeR,
         typeS)
         .also {
            // On timeout the result is null and the state is initialState.
            it.register(timeoutRef) { _ ->
               // fallback: invoke with the initial state
               callback(null, callback.initialState)
            }
         }

   }

}

inline fun <T, reified R, reified S> T.sendWithCallbackPair(
   callback: StateCallback<R, S>,
   timeout: Long? = null,
   handlerOrLooper: Any? = null,
   forTunnel: Boolean = false, noinline send: T.() -> Any?
): Any? = sendWithCallbackPair(
   R::class.java,
   S::class.java,
   callback,
   timeout,
   handlerOrLooper,
   forTunnel,
   send)

/**
 * Accepts a RemoteSender itself or a proxy whose InvocationHandler is one. Any failure, such as a
 * non-proxy object or a handler of another type, is rethrown as ExceptionState with that cause.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.asSender(): RemoteSender<T> = runCatching {
   this as? RemoteSender<T> ?: Proxy.getInvocationHandler(this) as RemoteSender<T>
} .getOrElse { error ->
   throw ExceptionState("!sender: $this", cause = error)
}

@Throws(RemoteException::class)
fun Messenger?.sendBundle(bundle: Bundle?, replyTo: Messenger? = null) =
   sendBundleMessage(bundle, replyTo)

fun Messenger?.sendIntent(intent: Intent, log: Log2?) =
   sendIntentLogged(intent, log)

/**
 * Returns the messenger on success and null when it or the intent extras are null. When sending
 * throws, it logs at WARN if enabled and returns null.
 */
private fun Messenger?.sendIntentLogged(intent: Intent, log: Log2?): Messenger? {

   return runCatching {
      sendBundle(intent.extras)
   }.getOrElse { cause ->
      if (log != null && log.isEnabled(Log.WARN)) log.log(Log.WARN, cause, "__7fe99a1de3bac74ca3a8557cd4ac84a9c9769162b8b0cdacd8ee30d037acb766__%s__1b98ce22e8b882a24b047a8c7358d911__%s", intent, this)
      null
   }

}

@Throws(RemoteException::class)
private fun Messenger?.sendBundleMessage(bundle: Bundle?, replyTo: Messenger?): Messenger? {

   // Nothing is sent when either the messenger or the bundle is null.
   return if (this == null || bundle == null) null else {
      this.send(Message().apply {
         // The key is "_" followed by the sequence key. getInt yields 0 when the key is absent.
         this.arg2 = bundle.getInt("_${RemoteCallFacade.sequenceKey()}")
         data = bundle
         this.replyTo = replyTo
      })
      // Returning the receiver lets callers tell a sent message apart from the null case.
      this
   }

}

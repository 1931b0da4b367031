/*
 * Delivers a remote reply for a result/state action to a wrapped StateCallback and uses the
 * callback's initialState when no state arrives. Errors are handled in a fixed order: the fallback
 * state, then a resolved handler, then the base receiver.
 */
package io.renbeza.client.meta.dispatch2

import android.content.Context
import io.renbeza.client.meta.logging2.LogProvider

/** A callback request, instantiated by [sendWithCallbackPair]. */
internal class CallbackRequest<R, S>(
   context: Context,
   action: Dispatcher,
   handlerOrLooper: Any? = null,
   forTunnel: Boolean = false,
   logProvider: LogProvider?,
   callback: StateCallback<R, S>,
   typeR: Class<R>,
   typeS: Class<S>,
): ActionReceiver(
   context,
   handlerOrLooper,
   forTunnel,
   logProvider = logProvider,
   process = action.process,
   mapper = ArgsProvider(action, typeR, typeS)
), StateCallback<R, S> {

   private val callback: StateCallback<R, S> = callback

   /**
    * A recoverable error with a non-null fallbackState is delivered as an ordinary call with a
    * null result. Otherwise CallbackResolver may supply a handler.
    */
   override fun onError(scope: Any, ae: ExceptionState) {

      (if (ae.isRecoverable) callback.fallbackState else null)?.let { p ->
         this(null, p)
         return
      }

      CallbackResolver.instance.resolve(callback)?.let { handler ->
         handler.onError(scope, ae)
         return
      }

      super.onError(scope, ae)

   }

   @CallbackAnnotation
   override fun invoke(result: R?, state: S?) = callback(result, state ?: callback.initialState)

   class ArgsProvider(
      private val dispatcher: Dispatcher,
      private val typeR: Class<*>,
      private val typeS: Class<*>
   ): (Dispatcher) -> Triple<Dispatcher, Boolean, Array<Class<*>>> {

      // The argument is ignored. The result is always the constructor's dispatcher, true, and
      // [typeR, typeS] in that order.
      override fun invoke(action: Dispatcher) = Triple(
         dispatcher,
         true,
         arrayOf(typeR, typeS)
      )

   }

}

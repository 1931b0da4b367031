/*
 * Adapts a SingleStateCallback into an ActionReceiver that expects one argument of type S for the
 * action. Failures are handled in order: a recoverable one yields the callback's fallback state,
 * then the callback handles it if it is an ExceptionHandler, else the receiver's default handling
 * applies.
 */
package io.renbeza.client.meta.dispatch2

import android.content.Context
import io.renbeza.client.meta.logging2.LogProvider

/** A single state callback request, instantiated by [sendWithCallback]; see [CallbackRequest]. */
internal class SingleCallbackRequest<S>(
   context: Context,
   action: Dispatcher,
   handlerOrLooper: Any? = null,
   forTunnel: Boolean = false,
   logProvider: LogProvider?,
   callback: SingleStateCallback<S>,
   type: Class<S>,
): ActionReceiver(
   context,
   handlerOrLooper,
   forTunnel,
   logProvider = logProvider,
   process = action.process,
   mapper = { Triple(action, true, arrayOf<Class<*>>(type)) }
), SingleStateCallback<S> {

   private val callback: SingleStateCallback<S> = callback

   /** As in [CallbackRequest.onError], with the fallback state alone. */
   override fun onError(scope: Any, ae: ExceptionState) {

      (if (ae.isRecoverable) callback.fallbackState else null)?.let { p ->
         this(p)
         return
      }

      CallbackResolver.instance.resolve(callback)?.let { handler ->
         handler.onError(scope, ae)
         return
      }

      super.onError(scope, ae)

   }

   // Marked as an action the other process calls back; a null state is replaced by the callback's
   // initial state.
   @CallbackAnnotation
   override fun invoke(state: S?) = callback(state ?: callback.initialState)

}

package io.renbeza.client.meta.dispatch2

import io.renbeza.client.meta.util.CallbackMarker

/** Represents a callback for remote methods that return a value and state. Also supports [ExceptionState] handling.
 *
 * NOTE: use the convenience functions [withDefaultState] or [withFallback] to implement.
 */
@CallbackMarker
interface StateCallback<R, S> {

   /** The initial state for the callback, used when no state is given. */
   val initialState: S? get() = null

   /** The fallback state for this callback, used on recoverable errors. */
   val fallbackState: S? get() = null

   /** Invoked with the result and state. */
   operator fun invoke(result: R?, state: S?)

}

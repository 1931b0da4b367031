package io.renbeza.client.meta.dispatch2

import io.renbeza.client.meta.util.CallbackMarker

/** Callback for remote methods that return a single state. For methods that return result/state pairs
 * use [StateCallback].
 *
 * @param S The state type.
 * NOTE: use the convenience functions [withDefaultSingleState] or [withFallbackSingle] to implement.
 */
@CallbackMarker
interface SingleStateCallback<S> {

   /** The initial state for the callback, used when no state is given. */
   val initialState: S? get() = null

   /** The fallback state for this callback, used on recoverable errors. */
   val fallbackState: S? get() = null

   /** Invoked with the state. */
   operator fun invoke(state: S?)

}

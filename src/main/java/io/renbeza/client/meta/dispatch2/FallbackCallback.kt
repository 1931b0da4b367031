package io.renbeza.client.meta.dispatch2

/** Implementation of [StateCallback] that uses the [exceptionState] result of [ExceptionState].
 * Use [withFallback] to create an instance of this class. */
class FallbackCallback<R, S>(
   private val callback: StateCallback<R, S>,
   private val exceptionState: (ExceptionState) -> S?,
) : StateCallback<R, S>, ExceptionHandler {

   /**
    * Read once at construction, so later changes in the wrapped callback's initialState are not
    * seen.
    */
   override val initialState: S? = callback.initialState

   /** The last resort additional state in case an error occurs, invoked **before** [exceptionState]. */
   override val fallbackState: S? = callback.fallbackState

   override fun invoke(result: R?, state: S?) = callback(result, state)

   /**
    * Order: fallbackState for recoverable errors, then exceptionState, then the default handler; a
    * null at either step falls through.
    */
   override fun onError(scope: Any, ae: ExceptionState) {

      fallbackState?.let { p ->
         if (ae.isRecoverable) {
            this(null, p)
            return
         }
      }

      exceptionState(ae)?.let { o ->
         this(null, o)
         return
      }

      super.onError(scope, ae)

   }

   override fun toString() = callback.toString()

}

package io.renbeza.client.meta.dispatch2

/** Implementation of [SingleStateCallback] that uses the [exceptionState] result of [ExceptionState].
 * Use [withFallbackSingle] to create an instance of this class. */
class FallbackSingleCallback<S>(
   private val callback: SingleStateCallback<S>,
   private val exceptionState: (ExceptionState) -> S?,
) : SingleStateCallback<S>, ExceptionHandler {

   /**
    * Read once at construction, so later changes in the wrapped callback's initialState are not
    * seen.
    */
   override val initialState: S? = callback.initialState

   /** The last resort additional state in case an error occurs, invoked **before** [exceptionState]. */
   override val fallbackState: S? = callback.fallbackState

   override fun invoke(state: S?) = callback(state)

   /**
    * Order: fallbackState for recoverable errors, then exceptionState, then the default handler; a
    * null at either step falls through.
    */
   override fun onError(scope: Any, ae: ExceptionState) {

      fallbackState?.let { p ->
         if (ae.isRecoverable) {
            this(p)
            return
         }
      }

      exceptionState(ae)?.let { o ->
         this(o)
         return
      }

      super.onError(scope, ae)

   }

   override fun toString() = callback.toString()

}

package io.renbeza.client.meta.dispatch2

/** Marks a method of a receiver scope as an action called back by the other process; [once] drops it after its first call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CallbackAnnotation(val once: Boolean = false)

/** Marks a method of a receiver scope as an action the other process calls. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MarkerAnnotation

/** Marks a method of a receiver scope as an action that replies to its caller. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReplyAnnotation

/** Marks a method of a receiver scope as the action that answers a liveness check. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class PingMessage

package io.renbeza.client.meta.util

/** Marks the interfaces whose implementations are called back from another process. */
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CallbackMarker

package io.renbeza.client.meta

import java.lang.annotation.Inherited

/**
 * Marker annotation to flag that this code runs on a separate, handled thread.
 *
 * Tread carefully when accessing data that might be accessed by multiple threads in parallel from
 * within a method marked with [HandledThread].
 *
 * @see ShortLived
 */
@MustBeDocumented
@Inherited
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.CLASS,
    AnnotationTarget.TYPEALIAS,
)
/**
 * Binary retention keeps the marker in class files, but it is not visible through runtime
 * reflection.
 */
@Retention(AnnotationRetention.BINARY)
annotation class HandledThread

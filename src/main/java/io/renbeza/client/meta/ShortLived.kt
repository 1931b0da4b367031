package io.renbeza.client.meta

/**
 * Marker annotation to flag that this code runs on a separate, short lived thread. If a callback
 * is invoked directly, that likely does not fall under this marker, but would rather only apply if
 * it were on a separate thread.
 *
 * Consider the annotation more of an indicator for a possible race condition scenario.
 *
 * @see HandledThread
 */
@MustBeDocumented
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.VALUE_PARAMETER,
)
/**
 * Runtime retention, unlike HandledThread, so the marker and its note can be read by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ShortLived(val note: String = "")

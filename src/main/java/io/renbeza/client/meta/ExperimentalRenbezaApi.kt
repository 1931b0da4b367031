package io.renbeza.client.meta

/**
 * Marks APIs that may still change; using them asks for an explicit opt-in.
 */
@MustBeDocumented
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalRenbezaApi

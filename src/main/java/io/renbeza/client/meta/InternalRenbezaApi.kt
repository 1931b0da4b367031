package io.renbeza.client.meta

import androidx.annotation.RestrictTo

/**
 * Marker annotation to flag that these APIs are for use internal to the Renbeza codebase only.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@RestrictTo
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.CONSTRUCTOR,
)
/**
 * Binary retention keeps the marker in compiled classes, so callers compiling against them must
 * opt in.
 */
@Retention(AnnotationRetention.BINARY)
annotation class InternalRenbezaApi

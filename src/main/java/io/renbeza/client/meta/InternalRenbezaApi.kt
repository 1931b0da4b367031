package io.renbeza.client.meta

import androidx.annotation.RequiresOptIn
import androidx.annotation.RestrictTo

/**
 * Marker annotation to flag that these APIs are for use internal to the Renbeza codebase only.
 */
@RequiresOptIn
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

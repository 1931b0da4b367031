package io.renbeza.client.meta

import io.renbeza.client.Privileges

/**
 * Declares the [privileges] an action, its caller or one of its arguments needs. Any one of the
 * listed privileges is enough; the dispatcher reads them at runtime.
 */
@MustBeDocumented
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
)
@Retention(AnnotationRetention.RUNTIME)
annotation class Require(vararg val privileges: Privileges)

package io.renbeza.client.meta

/**
 * Marks members that belong to the documented Renbeza API surface.
 */
@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
annotation class RenbezaApi

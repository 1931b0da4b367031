package io.renbeza.client.meta.util

/** Checks values against classes, a primitive class taking its boxed values. */
object TypeChecker {

    /** True when [value] is null or of [type]. */
    fun isOfType(type: Class<*>, value: Any?): Boolean = value == null || type.kotlin.javaObjectType.isInstance(value)

}

package io.renbeza.client.meta.util

/** The causes of throwables. */
object CauseSupport {

    /** Makes [cause] the cause of [throwable], unless it is null or a cause was set already. */
    fun attachCause(throwable: Throwable, cause: Throwable?) {
        if (cause != null && throwable.cause == null) throwable.initCause(cause)
    }

    /** True when [cause] or one of its own causes is of [type]. */
    fun <T : Throwable> containsCause(cause: Throwable?, type: Class<T>): Boolean =
        generateSequence(cause) { it.cause.takeIf { next -> next !== it } }.any(type::isInstance)

}

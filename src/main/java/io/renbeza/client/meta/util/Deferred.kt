package io.renbeza.client.meta.util

/**
 * A [value] that is either still pending, or resolved and taken.
 */
class Deferred<out T> private constructor(val value: T?, val isPending: Boolean) {

    override fun toString(): String = if (isPending) "?$value" else "$value"

    companion object {

        /** A pending value. */
        fun <T> pending(value: T): Deferred<T> = Deferred(value, true)

        /** A resolved entry without value. */
        fun <T> resolved(): Deferred<T> = Deferred(null, false)

        /** [value] in the same state as [state]. */
        fun <T> wrap(value: T?, state: Deferred<*>): Deferred<T> = Deferred(value, state.isPending)

    }

}

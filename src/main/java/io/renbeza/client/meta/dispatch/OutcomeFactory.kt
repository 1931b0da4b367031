package io.renbeza.client.meta.dispatch

import io.renbeza.client.Outcome
import io.renbeza.client.failure

/**
 * Turns a throwable into a failed [Outcome].
 */
@Suppress("UNCHECKED_CAST")
object OutcomeFactory {

    /**
     * The failure found in [throwable], or made from it, with the value of [type] the failure
     * carries, if any.
     */
    @JvmStatic
    @JvmOverloads
    fun <T> of(type: Class<out T>? = null, throwable: Throwable): Outcome<T> {
        val failure = throwable.failure() ?: ErrorFactory.of(throwable).failure
        return Outcome(type?.let { failure.get(it as Class<Any>) } as T?, failure)
    }
}

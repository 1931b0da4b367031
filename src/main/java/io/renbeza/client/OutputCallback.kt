package io.renbeza.client

import androidx.annotation.AnyThread

/**
 * Receives each output value of a collection with its index.
 */
fun interface OutputCallback<T> {

    @AnyThread
    operator fun invoke(value: T, index: Int)

}

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * The callback of a call: invoked once with the result, or with the failure.
 */
fun interface CallerCallback<T> {

    @HandledThread
    operator fun invoke(result: T?, failure: Failure?)

}

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * Receives a failure of a request, or of the manager when there is no request.
 */
fun interface FailureHandlerOnFailure : CallbackMethod {

    @HandledThread
    fun onFailure(manager: Manager<*>, request: Request?, failure: Failure)

}

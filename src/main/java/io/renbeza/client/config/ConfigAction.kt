/*
 * Declares the callback contract for configuration actions: implementers must supply onSuccess,
 * while onFailure falls back to the inherited Action behaviour unless overridden.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.HandledThread

interface ConfigAction<R> : Action<R> {

    @HandledThread
    override fun onSuccess(request: Request, result: R)

    @HandledThread
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        super.onFailure(manager, request, failure)
    }

}

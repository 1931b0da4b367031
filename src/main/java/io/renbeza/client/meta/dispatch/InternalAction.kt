package io.renbeza.client.meta.dispatch

import io.renbeza.client.FailureHandler
import io.renbeza.client.Request

/**
 * Marks an action the SDK launches itself: its failures are logged rather than raised to the
 * caller.
 */
interface InternalAction {

    /**
     * Handles [failure] of [request]: a failure handler hears of it. True when the failure is done
     * with, so it is logged as finished.
     */
    fun handleFailure(manager: RequestDispatcher<*>, request: Request?, failure: ClientFailure, capabilities: Capabilities2?): Boolean {
        (this as? FailureHandler)?.onFailure(manager, request, failure)
        return true
    }
}

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * A failure handler is used to handle failures automatically bubbling up as exceptions.
 */
interface FailureHandler : FailureHandlerOnFailure {

    /**
     * A failure that is not handled changes the control flow and prematurely ends the request that triggered
     * the failure. By throwing an exception the failure causes the same structured flow as in the case of
     * a sync request.
     */
    @HandledThread
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Throwing turns an asynchronous failure into the same abrupt exit as a sync request. The
        // exception carries both the request and the failure.
        throw FailureException(request, failure)
    }

    companion object Factory {
        /**
         * Constructs a failure handler from the specified lambda.
         */
        @JvmStatic
        fun of(@HandledThread onFailure: FailureHandlerOnFailure): FailureHandler {
            // An existing FailureHandler is returned as is, so it is never wrapped twice.
            return if (onFailure is FailureHandler) {
                onFailure
            } else object : FailureHandler {
                override fun onFailure(
                    manager: Manager<*>,
                    request: Request?,
                    failure: Failure,
                ) {
                    onFailure.onFailure(
                        manager, request, failure
                    )
                }

                override fun toString(): String {
                    // An identity hash tells separate wrappers apart without relying on how the
                    // wrapped lambda prints.
                    return "FailureHandler[" + System.identityHashCode(this) + "]"
                }
            }
        }
    }
}

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * One of the four single-method callbacks a RequestHandler is built from. It can be combined with
 * + in RequestUtil.
 */
interface RequestHandlerOnAbort : CallbackMethod {

    /**
     * Notification that the specified [request] is being aborted.
     *
     * @param request   request requested to be aborted
     * @param aborted   abort status
     * @param failure   the failure of the abort, if any
     * @param awaitedResponse the callback awaiting a response, if any
     */
    @HandledThread
    fun onAbort(request: Request, aborted: Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?)

    /**
     * An abort status type.
     */
    enum class Aborted {

        // GRANTED and GRANTED_QUICK both count as aborted. Only DENIED makes aborted false.
        GRANTED,

        GRANTED_QUICK,

        DENIED;


        /**
         * Indicates if this constant represents a granted abort.
         */
        val aborted: Boolean get() = this != DENIED

    }

}

package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * Handles the processing of a request.
 */
interface RequestHandler : RequestHandlerOnRequest, RequestHandlerOnRequestOptions, RequestHandlerOnAbort, RequestHandlerOnFinal {

    /**
     * Former name of [onFinal]. Forwards to the request handler of the client options, if any.
     *
     * @param manager The manager of the request.
     * @param requestCode The request code, if any.
     * @param request The request, if any.
     * @param produced The produced result, if any.
     */
    @Deprecated("replaced by onFinal()", ReplaceWith("onFinal(manager, requestCode, request, produced)"))
    @HandledThread
    fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
        // Forwarded as onFinal, not onComplete, so a handler in the client options receives both
        // names through the one method. If requestHandler yields null, the call does nothing.
        manager.client.clientOptions.requestHandler(this)?.let {
            it.onFinal(manager, requestCode, request, produced)
        }
    }

    /**
     * Notification that the request is final. By default forwarded to the request handler of the
     * client options, if any.
     *
     * @param manager The manager of the request.
     * @param requestCode The request code, if any.
     * @param request The request, if any.
     * @param produced The produced result, if any.
     */
    @HandledThread
    override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
        // This is the default behaviour for handlers that do not override onFinal. If
        // requestHandler yields null, the notification is dropped.
        manager.client.clientOptions.requestHandler(this)?.let {
            it.onFinal(manager, requestCode, request, produced)
        }
    }

    /**
     * Uses the same forwarding as onFinal. If the client options give no handler, the call does
     * nothing.
     */
    @HandledThread
    override fun onRequest(request: Request) {
        request.manager.client.clientOptions.requestHandler(this)?.let {
            it.onRequest(request)
        }
    }

    @HandledThread
    override fun onRequestOptions(request: Request, options: RequestOptions) {
        request.manager.client.clientOptions.requestHandler(this)?.let {
            it.onRequestOptions(request, options)
        }
    }

    @HandledThread
    override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
        request.manager.client.clientOptions.requestHandler(this)?.let {
            it.onAbort(request, aborted, failure, awaitedResponse)
        }
    }

    companion object Factory {

        /**
         * Constructs a [RequestHandler] using the specified functions. Any function not given falls
         * back to the default implementation of [RequestHandler].
         *
         * @param onRequest callable when a request is being made available to be processed by the handler.
         * @param onAbort callable when a request is being aborted.
         * @param onFinal callable when a request has reached a final state.
         * @param onRequestOptions callable when a new set of [RequestOptions] is requested to be made.
         * @return a new [RequestHandler] whose string form holds its identity hash code.
         */
        @JvmStatic
        @JvmOverloads
        fun of(@HandledThread onRequest: RequestHandlerOnRequest? = null,
               @HandledThread onAbort: RequestHandlerOnAbort? = null,
               @HandledThread onFinal: RequestHandlerOnFinal? = null,
               @HandledThread onRequestOptions: RequestHandlerOnRequestOptions? = null): RequestHandler = let {
            // Each override calls the given function if it is non-null. Otherwise it falls back to
            // the interface default, which forwards to the handler of the client options.
            object : RequestHandler {

                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
                    // The safe call yields null only when onAbort is null, because the call
                    // returns Unit. So super runs instead of the given function, never in addition
                    // to it.
                    onAbort?.onAbort(request, aborted, failure, awaitedResponse) ?: super.onAbort(request, aborted, failure, awaitedResponse)
                }

                override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
                    onFinal?.onFinal(manager, requestCode, request, produced) ?: super.onFinal(manager, requestCode, request, produced)
                }

                override fun onRequest(request: Request) {
                    onRequest?.onRequest(request) ?: super.onRequest(request)
                }

                override fun onRequestOptions(request: Request, options: RequestOptions) {
                    onRequestOptions?.onRequestOptions(request, options) ?: super.onRequestOptions(request, options)
                }

                override fun toString(): String {
                    // Uses the identity hash, so two handlers built from the same functions still
                    // print differently.
                    return "RequestHandler[${System.identityHashCode(this)}]"
                }

            }
        }

    }

}

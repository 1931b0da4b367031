package io.renbeza.client

import androidx.annotation.AnyThread
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.LogProvider

/**
 * Request manager for the actions of type [A].
 */
interface Manager<A : Action<*>> : LogProvider, Requests {

    /**
     * The client of this manager.
     */
    val client: Client

    /**
     * The logger of this manager, both the public [Logger] and the internal log.
     */
    override val log: DelegatingLogger

    /**
     * Processes the given request using its associated action and callback handler.
     *
     * @param action      the action to process
     * @param callback    the callback to invoke for the request
     * @param requestCode the request code to use, or null
     * @return true if the request was accepted, false otherwise
     */
    @AnyThread fun requestFor(action: A, requestCode: Long?, @HandledThread callback: RequestHandlerOnRequest): Boolean

    /**
     * Processes the given request using its associated action and callback handler.
     *
     * @param action    the action to process
     * @param callback  the callback to invoke for the request
     * @return true if the request was accepted, false otherwise
     */
    @AnyThread fun requestFor(action: A, @HandledThread callback: RequestHandlerOnRequest): Boolean = requestFor(action, null, callback)

    /**
     * Processes the given request via its associated action.
     *
     * @param request the request to process
     * @return true if the request has been processed, false otherwise
     */
    @AnyThread fun process(request: Request): Boolean

    /**
     * Returns the request options for the given request.
     */
    @AnyThread fun options(request: Request): RequestOptions

}

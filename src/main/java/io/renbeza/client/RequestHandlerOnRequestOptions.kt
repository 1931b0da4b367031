package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * One of the four single-method callbacks a RequestHandler is built from: lets the caller set the
 * options of a request before it is processed.
 */
fun interface RequestHandlerOnRequestOptions : CallbackMethod {

    @HandledThread
    fun onRequestOptions(request: Request, options: RequestOptions)

}

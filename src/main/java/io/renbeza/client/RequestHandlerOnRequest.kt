package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * One of the four single-method callbacks a RequestHandler is built from: hands over a created
 * request, which is then processed.
 */
fun interface RequestHandlerOnRequest : CallbackMethod {

    @HandledThread
    fun onRequest(request: Request)

}

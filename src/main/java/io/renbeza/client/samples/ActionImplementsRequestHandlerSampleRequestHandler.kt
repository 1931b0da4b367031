package io.renbeza.client.samples

import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler

class ActionImplementsRequestHandlerSampleRequestHandler : RequestHandler {

    /**
     * Function invoked by requests as they come in.
     */
    override fun onRequest(request: Request) {
        // A null request code is logged as "no code" so the log line still has all three values.
        request.log(
            "Request obtained: %s = %s -> %s",
            request.requestCode ?: "no code",
            request,
            request.manager
        )
    }

    /**
     * Function invoked as requests reach their final state.
     */
    override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
        // The request may be null here, so only the manager and the given request code are logged.
        manager.log(
            "Request final: %s = %s -> %s",
            requestCode ?: "no code",
            request,
            manager
        )
    }

}

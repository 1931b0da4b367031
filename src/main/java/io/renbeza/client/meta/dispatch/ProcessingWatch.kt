package io.renbeza.client.meta.dispatch

/**
 * Watches a processing [request] for the app coming back to the foreground: while the request
 * still processes, that is reported as a processing update. It is done once the request is final.
 */
class ProcessingWatch(private val request: ManagedRequest, private val dispatcher: RequestDispatcher<*>) : (Boolean, Boolean, Boolean) -> Boolean {

    override fun invoke(resumed: Boolean, expired: Boolean, final: Boolean): Boolean {
        if (resumed && !request.state.final) dispatcher.notifyProcessing(request, "RESUMED", 330)
        return final || request.state.final
    }
}

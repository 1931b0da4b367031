package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * Represents an action that can provide processing updates.
 *
 * @see onProcessing
 */
interface ProcessingAction<R> : Action<R> {

    /**
     * Whether this action wants processing updates via [onProcessing].
     */
    val processingUpdates: Boolean get() = false

    /**
     * An update about the progress of the request, as a human-readable message.
     *
     * @param request   the running request
     * @param update    the processing update
     *
     * @see ProcessingAction
     */
    @HandledThread fun onProcessing(request: Request, update: String) {}

}

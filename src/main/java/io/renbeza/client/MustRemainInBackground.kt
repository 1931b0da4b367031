package io.renbeza.client

import io.renbeza.client.meta.HandledThread

/**
 * Represents an action that can deliver its result early and remain processing in background.
 *
 * @see onResult
 */
interface MustRemainInBackground<R> : ProcessingAction<R> {

    /**
     * Lets the manager know that this action can perform its callback early and will remain processing in background.
     */
    val earlyResult: Boolean get() = false

    /**
     * Callback (after successful action execution, or early failure).
     *
     * @see Request
     */
    @HandledThread fun onResult(request: Request, result: R?, failure: Failure?) {}

}

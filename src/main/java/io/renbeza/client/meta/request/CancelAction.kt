/*
 * Presents an ActionDelegate as a CancelTransaction. Its properties are read from the delegate
 * once, at construction, and failure and processing events are forwarded to the delegate
 * unchanged.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.transaction.CancelTransaction

class CancelAction(delegate: ActionDelegate) : DelegatingAction<Transaction>(delegate), CancelTransaction {

    override val processingUpdates = delegate.processingUpdates
    /**
     * The request id is the delegate's first argument and stays null if arg1 yields null, whereas
     * GetTransactionAction substitutes a message string in that case.
     */
    override val requestId: String? = delegate.arg1(String::class.java, true)

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)
    override fun onProcessing(request: Request, update: String) = delegate.callOnProcessing(request, update)

}

/*
 * Presents an ActionDelegate as a ProcessPendingTransaction whose result may be null. Only the
 * request id is read from the delegate's arguments, while processingUpdates and earlyResult are
 * taken from the delegate directly. All four callbacks are forwarded to the delegate.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.transaction.ProcessPendingTransaction

class ProcessPendingAction(delegate: ActionDelegate)
    : DelegatingAction<Transaction?>(delegate), ProcessPendingTransaction {

    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * Called without the second argument that CancelAction and GetTransactionAction pass, and with
     * no fallback, so requestId may be null.
     */
    override val requestId: String? = delegate.arg1(String::class.java)

    /**
     * The result is handed to the delegate as it is.
     */
    override fun onResult(request: Request, result: Transaction?, failure: Failure?) = delegate.callOnResult(request, result, failure)
    override fun onProcessing(request: Request, update: String) = delegate.callOnProcessing(request, update)
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) = delegate.callOnCardData(request, type, cardData)
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)
    /**
     * Forwards the result to the delegate exactly as onResult does, under a name that is not an
     * interface override.
     */
    fun notifyResult(request: Request, result: Transaction?, failure: Failure?) = delegate.callOnResult(request, result, failure)

}

/*
 * Presents an ActionDelegate as a GetReceipt whose receipt may be null, with only failures
 * forwarded to the delegate.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.transaction.GetReceipt

class ReceiptAction(delegate: ActionDelegate) : DelegatingAction<Receipt?>(delegate), GetReceipt {

    /**
     * Falls back to the shared missing-id message when arg1 yields null, the same way
     * GetTransactionAction does.
     */
    override val requestId: String = delegate.arg1(String::class.java, false) ?: TransactionActions.missingRequestIdMessage

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)

}

/*
 * Presents an ActionDelegate as a GetTransaction whose result may be null, with only failures
 * forwarded to the delegate.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.transaction.GetTransaction

class GetTransactionAction(delegate: ActionDelegate) : DelegatingAction<Transaction?>(delegate), GetTransaction {

    /**
     * When arg1 yields null, requestId holds the fixed missing-id message instead, so this
     * non-null property always has a value.
     */
    override val requestId: String = delegate.arg1(String::class.java, false) ?: TransactionActions.missingRequestIdMessage

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)

}

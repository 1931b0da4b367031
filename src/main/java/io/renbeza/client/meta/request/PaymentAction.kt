/*
 * Presents an ActionDelegate as a PaymentTransaction, reading its seven transaction properties
 * from the delegate's first seven positional arguments at construction. The result, processing,
 * card-data and failure callbacks are each forwarded to the delegate unchanged.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.Tipping

class PaymentAction(delegate: ActionDelegate) : DelegatingAction<Transaction>(delegate), PaymentTransaction {

    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * The amount is nullable and gets no default, unlike in LoyaltyAction.
     */
    override val amount: Amount? = delegate.arg1(Amount::class.java)
    override val scheme: Scheme? = delegate.arg2(Scheme::class.java)
    override val posReferenceNumber: String? = delegate.arg3(String::class.java)
    override val storeCard: StoreCard? = delegate.arg4(StoreCard::class.java)
    override val surcharge: Boolean? = delegate.arg5(Boolean::class.java)
    override val tipping: Tipping? = delegate.arg6(Tipping::class.java)
    override val dcc: Boolean? = delegate.arg7(Boolean::class.java)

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

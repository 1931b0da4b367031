/*
 * Presents an ActionDelegate as a RefundTransaction built from four positional arguments. It has
 * no storeCard, surcharge or tipping properties, so dcc moves up to the fourth position. All four
 * callbacks are forwarded to the delegate unchanged.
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
import io.renbeza.client.transaction.RefundTransaction

class RefundAction(delegate: ActionDelegate) : DelegatingAction<Transaction>(delegate), RefundTransaction {

    override val processingUpdates = delegate.processingUpdates
    override val earlyResult = delegate.earlyResult
    /**
     * The amount is nullable with no default, as in PaymentAction.
     */
    override val amount: Amount? = delegate.arg1(Amount::class.java)
    override val scheme: Scheme? = delegate.arg2(Scheme::class.java)
    override val posReferenceNumber: String? = delegate.arg3(String::class.java)
    /**
     * Read from arg4, whereas PaymentAction and LoyaltyAction read dcc from arg7.
     */
    override val dcc: Boolean? = delegate.arg4(Boolean::class.java)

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

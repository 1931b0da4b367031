/*
 * Turns a generic TransactionAction into the wrapper class for its transaction interface. wrap
 * leaves actions that are not ActionDelegates unchanged. For a delegate, it asks for the interface
 * type through the manager and builds the matching wrapper around that same delegate. The two
 * constants are the fallbacks that LoyaltyAction, GetTransactionAction and ReceiptAction use for
 * missing arguments.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Manager
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction

internal object TransactionActions {

    /**
     * LoyaltyAction uses this amount when the delegate yields no first argument.
     */
    val defaultAmount = Amount(-1L, "DKK")
    const val missingRequestIdMessage = "missing transaction request id"

    fun wrap(action: TransactionAction<*>, manager: Manager<TransactionAction<*>>): TransactionAction<*>? {
        if (action !is ActionDelegate)
            return action
        val delegate: ActionDelegate = action
        // The returned class is matched against each interface. For example,
        // GetBatches::class.java yields a BatchesAction that wraps this delegate.
        val type = delegate.type(Await.of(manager))
        // Any type not listed yields null rather than the original action, so each new transaction
        // interface needs its own branch here.
        return when (type) {
            PaymentTransaction::class.java -> PaymentAction(delegate)
            LoyaltyTransaction::class.java -> LoyaltyAction(delegate)
            RefundTransaction::class.java -> RefundAction(delegate)
            GetTransaction::class.java -> GetTransactionAction(delegate)
            GetReceipt::class.java -> ReceiptAction(delegate)
            GetTransactions::class.java -> TransactionsAction(delegate)
            GetBatches::class.java -> BatchesAction(delegate)
            CancelTransaction::class.java -> CancelAction(delegate)
            ProcessPendingTransaction::class.java -> ProcessPendingAction(delegate)
            else -> null
        }
    }

}

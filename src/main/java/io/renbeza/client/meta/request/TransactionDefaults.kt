package io.renbeza.client.meta.request

import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.impl.TransactionResult

// The prepare and finish hooks of the transaction action descriptors: prepare sets defaults of the
// request options, finish turns the result received into the one delivered.

/** Card transactions show the card holder the app locale until a card holder locale is set. */
internal object CardTransactionDefaults : (RequestOptionsImpl) -> Unit {
    override fun invoke(options: RequestOptionsImpl) {
        (options as? TransactionRequestOptionsImpl)?.storeAppLocale(options.appLocale)
    }
}

/** Listed transactions keep their receipts in the Renbeza app. */
internal object GetTransactionsDefaults : (RequestOptionsImpl) -> Unit {
    override fun invoke(options: RequestOptionsImpl) {
        (options as? TransactionRequestOptionsImpl)?.receipt = Tier.REMOTE
    }
}

/** Listed transactions are delivered in their natural order. */
internal object GetTransactionsDefaults2 : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? =
        (result as? List<*>)?.takeIf { list -> list.all { it is Transaction } }?.map { it as Transaction }?.sorted() ?: result
}

/** A receipt is delivered from the transaction it belongs to. */
internal object ReceiptDefaults : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? = if (result is Transaction) result.receipt else result
}

/** The transaction a cancellation delivers is reported as cancelled. */
internal object CancelDefaults : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? = when (result) {
        is TransactionResult -> result.withState(TransactionStates.CANCELLED)
        is Transaction -> TransactionResult(result, TransactionStates.CANCELLED)
        else -> result
    }
}

package io.renbeza.client.meta.request

import io.renbeza.client.RequestState
import io.renbeza.client.meta.dispatch.ActionRecord
import io.renbeza.client.meta.keys.MessageIds
import io.renbeza.client.transaction.TransactionAction

/**
 * Selects (1) the records of completed payments, loyalty payments and processed pending
 * transactions that have a transaction request id: the ones a cancellation may target. Others
 * give 0.
 */
internal object CancellableRecordFilter : (ActionRecord<out TransactionAction<*>>, Int, Int) -> Int {

    override fun invoke(record: ActionRecord<out TransactionAction<*>>, index: Int, size: Int): Int {
        val id = record.request.actionInfo.id
        val cancellableAction = id == MessageIds.paymentTransaction() || id == MessageIds.loyaltyTransaction() ||
                id == MessageIds.processPendingTransaction()
        val completed = record.state == RequestState.COMPLETED || record.state == RequestState.SUCCEEDED
        return if (cancellableAction && completed && record.request.transactionRequestId != null) 1 else 0
    }

}

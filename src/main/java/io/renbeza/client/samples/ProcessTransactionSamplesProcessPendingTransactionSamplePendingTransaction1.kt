package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.ProcessPendingTransaction

public class ProcessTransactionSamplesProcessPendingTransactionSamplePendingTransaction1(

    override val requestId: String?,

    private val logger: Logger

) : ProcessPendingTransaction {

    /**
     * Set to true so that onProcessing is called with progress updates.
     */
    override val processingUpdates: Boolean = true

    override fun onProcessing(invocation: Request, update: String) {
        // The update text fills the first %s and the time since the last update fills %d.
        logger("Request %s ~%d ms ago in Renbeza: %s", update, invocation.sinceLastUpdate(), invocation)
    }

    override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {
        logger("Card data read in Renbeza app for %s: %s -> %s", type.name.lowercase(), cardData.aid, cardData.acquirerAid)
    }

    /**
     * The transaction is null when no pending transaction was available.
     */
    override fun onSuccess(invocation: Request, transaction: Transaction?) {

        // hint: transaction is null when no pending transaction was available
        transaction?.type?.let { type -> logger("Pending %s transaction processed: %s: %s -> %s", type.name.lowercase(), transaction.requestId, transaction, invocation) } ?: run {
            // Reached at least when there is no transaction or it has no type. A null requestId is
            // shown as "first".
            logger("No pending transaction available: %s -> %s", requestId ?: "first", invocation)
        }

    }

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
        val err = if (invocation == null) "Could not get request id for process pending transaction: %s" else "Could not process pending transaction: $invocation -> %s"
        logger(failure.asFailureException(invocation), err, failure)
    }

}

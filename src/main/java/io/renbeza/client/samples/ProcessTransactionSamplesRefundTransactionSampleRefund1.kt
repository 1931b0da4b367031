package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.RefundTransaction

public class ProcessTransactionSamplesRefundTransactionSampleRefund1(

    override val amount: Amount,
    override val scheme: Scheme?,

    private val logger: Logger

) : RefundTransaction {

    override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {
        logger("Card data read in Renbeza app: %s -> %s", cardData.aid, cardData.acquirerAid)
    }

    override fun onSuccess(invocation: Request, transaction: Transaction) {
        logger("Processed refund: %s -> %s: %s", invocation, transaction.store, transaction)
    }

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

        // This is a var so that the failure message can be appended after the %s placeholder.
        var err = if (invocation == null) "Could not get request id for refund: %s" else "Could not process refund: $invocation -> %s"

        // The message is appended only when the failure carries one.
        failure.failureMessage?.also { failureMessage ->

            err += " - failure message: $failureMessage"

        }

        logger(failure.asFailureException(invocation), err, failure)

    }

}

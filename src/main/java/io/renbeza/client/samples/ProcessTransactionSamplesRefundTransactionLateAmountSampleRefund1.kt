package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

public class ProcessTransactionSamplesRefundTransactionLateAmountSampleRefund1(

    override val scheme: Scheme?,

    private val logger: Logger

) : RefundTransaction {

    /**
     * The type Nothing? allows only null, so this refund never carries an amount of its own.
     */
    override val amount: Nothing? = null

    override fun onSuccess(invocation: Request, transaction: Transaction) {
        logger("Processed refund: %s -> %s: %s -> %s", invocation, transaction.store, transaction.amount, transaction)
    }

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
        val err = if (invocation == null) "Could not get request id for refund: %s" else "Could not process refund: $invocation -> %s"
        logger(failure.asFailureException(invocation), err, failure)
    }

}

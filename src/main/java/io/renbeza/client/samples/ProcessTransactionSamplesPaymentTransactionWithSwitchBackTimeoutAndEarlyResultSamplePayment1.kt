package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

public class ProcessTransactionSamplesPaymentTransactionWithSwitchBackTimeoutAndEarlyResultSamplePayment1(

    override val amount: Amount,
    private val logger: Logger

) : PaymentTransaction {

    /**
     * Early result is enabled, and onResult below handles it alongside onSuccess.
     */
    override val earlyResult: Boolean = true

    override fun onSuccess(invocation: Request, transaction: Transaction) {
        logger("Processed payment: %s -> %s: %s -> %s", invocation, transaction.store, transaction.amount, transaction)
    }

    /**
     * Either result or failure may be null. A receipt is printed only when a result carrying one
     * arrives.
     */
    override fun onResult(invocation: Request, result: Transaction?, failure: Failure?) {

        logger("Payment processing early result: %s -> (%s, %s)", invocation, result ?: "no result", failure ?: "no failure")

        val receipt = result?.receipt

        if (receipt != null) {

            printReceipt(receipt)

        }

    }

    // hint: pretend we are printing on a receipt printer
    fun printReceipt(receipt: Receipt) {
        logger("PRINT RECEIPT IN BACKGROUND")
        logger(receipt.format())
    }

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
        // Without a request there is nothing to interpolate, so only the failure fills the %s.
        val err = if (invocation == null) "Could not get request id for payment: %s" else "Could not process payment: $invocation -> %s"
        logger(failure.asFailureException(invocation), err, failure)
    }

}

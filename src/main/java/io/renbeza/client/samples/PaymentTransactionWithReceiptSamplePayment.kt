/*
 * Requests a payment with an optional scheme and logs its receipt. On failure, a Transaction
 * attached to the failure still has its receipt logged when present. On success, the receipt
 * locale is logged beside the POS and card holder locales, followed by the formatted receipt.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

class PaymentTransactionWithReceiptSamplePayment(
    override val amount: Amount,
    override val scheme: Scheme?,
    private val logger: Logger
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        logger(
            failure.asFailureException(request),
            when (request) {
                null -> "Could not get request id for payment: %s"
                else -> "Could not process payment: $request -> %s"
            },
            failure
        )
        // Nothing more is logged when no Transaction is attached to the failure or it has no
        // receipt.
        failure.get(Transaction::class.java)?.receipt?.let {
            logger("Receipt locale: %s -> %s", it.locale, it.requestId)
            logger(it.format())
        }
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment with localised receipt: %s -> %s: %s", request, result.store, result)
        result.receipt?.let {
            // The cast runs only when a receipt exists; any options type other than
            // TransactionRequestOptions throws ClassCastException after the receipt locale line.
            val options = request.options() as TransactionRequestOptions
            logger("Receipt locale:     %s -> %s", it.locale, it.requestId)
            logger("Pos locale:         %s", options.posLocale)
            logger("Card holder locale: %s", options.cardHolderLocale)
            logger(it.format())
        }
    }

}

/*
 * Requests a payment with an optional dcc flag and logs the outcome, labelled with dccOption. A
 * failure is turned into a reason drawn from a short list of codes, with the failure's own message
 * appended when it has one. A success compares the transaction currency with the dcc currency and
 * adds a summary chosen by the label.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentTransactionWithDccSamplePayment(
    override val amount: Amount,
    override val dcc: Boolean?,
    private val dccOption: String,
    private val logger: Logger
) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when (request) {
            null -> "Could not get request id for payment " + dccOption + " dcc: %s"
            else -> {
                // Only 200, 1398 and 1700 are recognised here, so codes such as 1720 or 1399 are
                // reported as "other failure".
                val reason = when (failure.code) {
                    200 -> "incompatible Renbeza SDK: " + request.capabilities.descriptor.sdkVersion
                    1398 -> "feature(s) not supported"
                    1700 -> "dcc not supported"
                    else -> "other failure"
                }
                "Could not process payment " + dccOption + " dcc: " + request + " -> " + reason + ": %s"
            }
        }
        val failureMessage = failure.failureMessage
        // The failure's message, when present, goes after the %s placeholder that the failure
        // fills.
        val fullMessage = if (failureMessage != null) "$message - failure message: $failureMessage" else message
        logger(failure.asFailureException(request), fullMessage, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val currency = result.amount.currency
        // A null dcc makes dccCurrency null, so the log says "changed" unless the transaction
        // currency is also null.
        val dccCurrency = result.dcc?.amount?.currency
        logger(
            "Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s",
            dccOption,
            if (currency == dccCurrency) "same" else "changed",
            dccCurrency, currency, when (dccOption) {
                "with" -> result.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }, result
        )
    }

}

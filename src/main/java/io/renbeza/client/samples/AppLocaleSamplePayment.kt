/*
 * Describes a fixed payment that logs the app locale from the request options on success. On
 * failure it logs the failure with a message chosen by whether a request exists.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.PaymentTransaction

class AppLocaleSamplePayment(client: Client, private val logger: Logger) : PaymentTransaction {

    /**
     * This is evaluated once at construction: 100 in the currency that defaultCurrency picks from
     * the client's capabilities, given "DKK".
     */
    override val amount: Amount = amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment using app locale: %s -> %s: %s", request.options.appLocale, request, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // With a null request, no request text is put into the message.
        logger(failure.asFailureException(request), if (request == null) {
            "Could not get request id for payment: %s"
        } else {
            "Could not process payment: $request -> %s"
        }, failure)
    }

}

/*
 * Describes a fixed payment that logs locale details. On success it logs the app locale and the
 * receipt's locale beside the POS and app locales from the options. On failure it logs the failure
 * and its message in two forms.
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

public class PosLocaleSamplePayment(client: Client, private val logger: Logger) : PaymentTransaction {

    /**
     * This is evaluated once at construction: 100 in the currency that defaultCurrency picks from
     * the client's capabilities, given "DKK".
     */
    override val amount: Amount = amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment using app locale: %s -> %s: %s", request.options.appLocale, request, result)
        logger(
            "Receipt locale: %s -> (pos locale, app locale) = (%s, %s)",
            result.receipt?.locale,
            request.options.posLocale,
            request.options.appLocale
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        logger(
            failure.asFailureException(request), if (request == null) {
                "Could not get request id for payment: %s"
            } else {
                "Could not process payment: $request -> %s"
            }, failure
        )
        val failureMessage = failure.failureMessage
        // This passes the app locale from the request options, which is null when the request is
        // null.
        val appLocale = failure.failureMessage(request?.options?.appLocale)
        // The locale lines are logged only when failureMessage is non-null, and dutch is the
        // lambda's name for that message.
        failureMessage?.also { dutch ->
            logger("Localised failure message:")
            logger("- pos locale: %s = '%s'", request?.options?.posLocale, dutch)
            logger("- app locale: %s = '%s'", request?.options?.appLocale, appLocale)
        }
    }

}

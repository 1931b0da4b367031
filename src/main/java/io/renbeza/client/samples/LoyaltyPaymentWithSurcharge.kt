/*
 * Implements a loyalty transaction with an optional surcharge flag whose callbacks only log.
 * onAmount logs the loyalty token and answers with the fixed constructor amount. onFailure gives
 * code 1610 its own cause. onSuccess splits the result into the amount without surcharge, the
 * surcharge amount, the surcharge in the minor unit and the final amount.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * A null surcharge is exposed unchanged through the LoyaltyTransaction contract; label is
 * interpolated into failure messages and passed as an argument in success logs.
 */
class LoyaltyPaymentWithSurcharge(

    override val amount: Amount,
    override val surcharge: Boolean?,

    private val logger: Logger,
    private val label: String

) : LoyaltyTransaction {

    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger("Incoming loyalty token for loyalty payment %s surcharge: %s -> (%s, %s, %s, %s, %s)",
                label,
                request,
                loyaltyToken.token,
                loyaltyToken.scheme,
                loyaltyToken.partialPan,
                loyaltyToken.aid,
                loyaltyToken.acquirerAid)
        // respond with the transaction amount
        AmountCallbacks.respond(2, amount, response, request)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // When request is null or has no options, the message reports "default" for both settings.
        val clientCompatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"
        val message = if (request == null) {
            "Could not get request id for loyalty payment $label surcharge: %s"
        } else {
            // Only code 1610 has its own text; every other code uses failure.message.
            val cause = when (failure.code) {
                1610 -> "surcharge not confirmed"
                // default
                else -> failure.message
            }
            "Could not process loyalty payment $label surcharge and ${supportability} supportability and ${clientCompatibility} compatibility, failure: ${failure.code} -> ${cause}; ${request} -> %s"
        }
        // The label is already in the text, so each message keeps a single %s, filled by failure.
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val clientCompatibility = request.options.compatibility
        val supportability = request.options.supportability

        // These two values come from imported extensions on Transaction, while result.surcharge is
        // logged separately as the value in the minor unit.
        val amountWithoutSurcharge = result.amountWithoutSurcharge
        val amountSurcharge = result.amountSurcharge

        // The summary lists the surcharge before the amount without it, following the argument
        // order, and leaves supportability out.
        logger("Processed loyalty payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s",
                label, clientCompatibility, request, amountSurcharge, amountWithoutSurcharge, result)

        logger("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger("- Surcharge amount:            %s", amountSurcharge)
        logger("- Surcharge in the minor unit: %s", result.surcharge)
        logger("- Final amount:                %s", result.amount)

        // A null loyalty token prints as "not available".
        val loyaltyToken = result.loyaltyToken
        logger("Loyalty token with %s supportability and %s compatibility: %s -> %s",
                supportability, clientCompatibility, request, loyaltyToken ?: "not available")
    }

}

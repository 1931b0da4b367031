/*
 * Implements a loyalty transaction with optional tipping settings whose callbacks only log.
 * onAmount logs the token details and answers with the constructor amount. onFailure reports
 * failure.message for every code. onSuccess logs the tip and employee when a tip exists. It then
 * logs the tip, without-tip, added, subtotal and final amounts read from the result, followed by
 * the loyalty token.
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
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.Tipping

/**
 * A null tipping value is exposed unchanged through the LoyaltyTransaction contract; label appears
 * only in log text.
 */
class LoyaltyPaymentWithTipping(

    override val amount: Amount,
    override val tipping: Tipping?,

    private val logger: Logger,
    private val label: String

) : LoyaltyTransaction {

    /**
     * The reply is the same amount whatever the token contains; any tip is read from the result in
     * onSuccess.
     */
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger("Incoming loyalty token for loyalty payment %s tipping: %s -> (%s, %s, %s, %s, %s)",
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
        val clientCompatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"
        val message = if (request == null) {
            "Could not get request id for loyalty payment $label tipping: %s"
        } else {
            // The when has only an else branch, so every failure code maps to failure.message.
            val cause = when (failure.code) {
                // default
                else -> failure.message
            }
            "Could not process loyalty payment $label tipping and ${supportability} supportability and ${clientCompatibility} compatibility, failure: ${failure.code} -> ${cause}; ${request} -> %s"
        }
        // The label is interpolated already, so the single %s placeholder is filled by failure.
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val clientCompatibility = request.options.compatibility
        val supportability = request.options.supportability

        logger("Processed loyalty payment %s tipping and %s supportability and %s compatibility: %s -> (%s, %s) = %s",
                label, supportability, clientCompatibility, request,
                result.amountTip, result.amountWithoutTip, result)

        // The tip is nullable; when present, the imported component1/component2 extensions split
        // it into the tip amount and the employee.
        val tip = result.tip
        if (tip != null) {
            val (tipAmount, employee) = tip
            logger("- Tip:                %s", tipAmount)
            logger("- Employee:           %s", employee)
        }

        // The amountTip, amountWithoutTip, amountAdded and amountSubtotal values come from
        // imported Transaction extensions, while amount needs no import.
        logger("- Amount tip:         %s", result.amountTip)
        logger("- Amount without tip: %s", result.amountWithoutTip)
        logger("- Amount added:       %s", result.amountAdded)
        logger("- Amount subtotal:    %s", result.amountSubtotal)
        logger("- Amount final:       %s", result.amount)

        // A null loyalty token prints as "not available".
        val loyaltyToken = result.loyaltyToken
        logger("Loyalty token with %s supportability and %s compatibility: %s -> %s",
                supportability, clientCompatibility, request, loyaltyToken ?: "not available")
    }

}

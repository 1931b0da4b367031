/*
 * Implements a loyalty transaction that carries an optional store-card setting and only logs what
 * it receives. When the loyalty token arrives, onAmount logs its fields and replies with the fixed
 * constructor amount. Results come through onSuccess or onFailure. onFailure turns four known
 * failure codes into readable causes. onSuccess logs the card token and provider when present,
 * then the loyalty token.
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
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard

/**
 * The amount and storeCard values satisfy the LoyaltyTransaction contract, and a null storeCard is
 * exposed unchanged; logger and label serve only the log output.
 */
class LoyaltyPaymentWithStoreCard(

    override val amount: Amount,
    override val storeCard: StoreCard?,

    private val logger: Logger,
    private val label: String

) : LoyaltyTransaction {

    /**
     * Logs the token, scheme, partial PAN, AID and acquirer AID together with the request, then
     * answers through response with the constructor's amount, whatever the token holds.
     */
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger("Incoming loyalty token for loyalty payment %s store card: %s -> (%s, %s, %s, %s, %s)",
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
        // Both options fall back to the text "default" when request is null or the chain yields
        // null, so a message can still be built.
        val clientCompatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"
        val message = if (request == null) {
            "Could not get request id for loyalty payment %s store card: %s"
        } else {
            // Codes 300, 1500, 1510 and 1550 get fixed descriptions; any other code, such as 1610,
            // falls back to failure.message.
            val cause = when (failure.code) {
                300 -> "missing privilege(s)"
                1500 -> "card not supported by payment service provider"
                1510 -> "store card manually cancelled by end-user"
                1550 -> "payment service provider failed to store the card"
                // default
                else -> failure.message
            }
            "Could not process loyalty payment %s store card with ${supportability} supportability and ${clientCompatibility} compatibility, failure: ${failure.code} -> ${cause}; ${request} -> %s"
        }
        // Both message variants keep two %s placeholders, filled in order by label and failure;
        // the options, code and request are already interpolated into the text.
        logger(failure.asFailureException(request), message, label, failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val clientCompatibility = request.options.compatibility
        val supportability = request.options.supportability
        val cardToken = result.cardToken

        val cardStored = result.cardStored

        logger("Processed loyalty payment %s store card with %s supportability and %s compatibility: %s -> (%s, %s) = %s",
                label, supportability, clientCompatibility, request, cardToken, cardStored, result)

        // The card token is nullable; the imported component1/component2 extensions split it into
        // token and provider.
        if (cardToken != null) {
            val (token, provider) = cardToken
            logger("Card token: %s", token)
            logger("Provider:   %s", provider)
        }

        // A missing loyalty token is logged as "not available" instead of null.
        val loyaltyToken = result.loyaltyToken
        logger("Loyalty token with %s supportability and %s compatibility: %s -> %s",
                supportability, clientCompatibility, request, loyaltyToken ?: "not available")
    }

}

package io.renbeza.client.transaction

import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.ShortLived

/**
 * Allows the context of a transaction about to proceed to control the transaction by providing an
 * [Amount] to charge.
 *
 * @see LoyaltyTransaction.onAmount
 */
public fun interface LoyaltyTransactionOnAmount: Action.AwaitingCallbackMethod {

    /**
     * Callback method called when a loyalty transaction is about to proceed, allowing the amount paid to be specified.
     *
     * @param request The request for which a loyalty transaction is about to proceed.
     * @param loyaltyToken A short-lived instance offering metadata that has to be responded to.
     * @param response Callback used to respond with the amount to charge.
     */
    @HandledThread
    public fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, @AnyThread response: Action.Callback<Amount>)

}

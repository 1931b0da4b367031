package io.renbeza.client.transaction

import io.renbeza.client.CallbackMethod
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.ShortLived

/**
 * Lets the context of a card transaction learn about the card read in the Renbeza app, before the
 * transaction proceeds.
 *
 * @see CardTransactionAction.onCardData
 */
fun interface CardTransactionActionOnCardData : CallbackMethod {

    /**
     * Called once the card of the [request] has been read.
     *
     * @param request the request of the card transaction.
     * @param type the type of the transaction the card is read for.
     * @param cardData a short-lived instance describing the card read.
     */
    @HandledThread
    fun onCardData(request: Request, type: TransactionType, @ShortLived cardData: CardData)

}

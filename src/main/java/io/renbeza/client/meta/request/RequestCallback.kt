package io.renbeza.client.meta.request

import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.impl.CardDetails
import io.renbeza.client.transaction.CardTransactionActionOnCardData

/**
 * Run on the thread of [request]: tells its card transaction action that [card] was read, for the
 * type of transaction the card data gives.
 */
internal class RequestCallback(private val request: ManagedRequest, private val card: CardDetails) : () -> Unit {

    override fun invoke() {
        (request.action as? CardTransactionActionOnCardData)?.onCardData(request, card.transactionType, card)
    }

    override fun toString(): String = "onCardData($card)"

}

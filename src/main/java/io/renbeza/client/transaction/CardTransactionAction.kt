package io.renbeza.client.transaction

import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.HandledThread

/** Action on card transactions that by default ignores the card data. */
interface CardTransactionAction<T> : CardTransactionActionOnCardData, TransactionAction<T>, MustRemainInBackground<T> {

    /**
     * Card data is ignored by default; only actions that need it override this.
     */
    @HandledThread
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
    }

}

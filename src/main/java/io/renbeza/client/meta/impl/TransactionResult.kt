package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.meta.keys.ResponseData

/**
 * The [Transaction] a transaction request resulted in, with the response it came with. The
 * reported [state] may differ from the one the transaction arrived with.
 */
class TransactionResult(
    val transaction: Transaction,
    override val state: TransactionState = transaction.state,
    private val response: ResponseData? = null
) : Transaction by transaction {

    /** The response the transaction came with, if any. */
    fun response(): ResponseData? = response

    /** A copy reporting [state] instead. */
    fun withState(state: TransactionState): TransactionResult =
        if (state == this.state) this else TransactionResult(transaction, state, response)

    override fun equals(other: Any?): Boolean =
        other is TransactionResult && transaction == other.transaction && state == other.state

    override fun hashCode(): Int = transaction.hashCode() * 31 + state.hashCode()

    override fun toString(): String = if (state == transaction.state) transaction.toString() else "$state: $transaction"

}

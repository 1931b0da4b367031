package io.renbeza.client.domain

/**
 * The transaction types known to this SDK.
 */
enum class TransactionTypes : TransactionType {
    PURCHASE,
    REFUND;

    override val unknown: Boolean = false

}

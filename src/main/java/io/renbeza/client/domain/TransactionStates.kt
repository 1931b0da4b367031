package io.renbeza.client.domain

/**
 * The transaction states known to this SDK; only [PROCESSING] may still change.
 */
enum class TransactionStates(override val final: Boolean) : TransactionState {
    PROCESSING(false),
    COMPLETED(true),
    DECLINED(true),
    CANCELLED(true);

    override val unknown: Boolean = false

}

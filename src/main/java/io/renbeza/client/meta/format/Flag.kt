package io.renbeza.client.meta.format

import io.renbeza.client.domain.TransactionState
import io.renbeza.client.meta.receipt.Style

/** The state of the transaction a receipt is for; a block listing flags is printed in those states only. */
enum class Flag : Style.StateKey {
    UNKNOWN, PROCESSING, COMPLETED, DECLINED, CANCELLED;

    override val isNegated get() = false

    companion object {
        /** The flag of a transaction [state], UNKNOWN for a state not listed here. */
        @JvmStatic
        fun of(state: TransactionState?) = entries.firstOrNull { it.name == state?.name } ?: UNKNOWN
    }
}

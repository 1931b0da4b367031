package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Style

/** The state of the transaction a receipt is for; a block listing flags is printed in those states only. */
enum class Flag : Style.StateKey {
    UNKNOWN;

    override val isNegated get() = false
}

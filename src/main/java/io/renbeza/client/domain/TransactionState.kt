package io.renbeza.client.domain

/**
 * The state of a [Transaction]; a [final] state no longer changes, see [TransactionStates].
 */
interface TransactionState {

    val name: String

    val unknown: Boolean

    val final: Boolean

}

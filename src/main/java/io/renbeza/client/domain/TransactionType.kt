package io.renbeza.client.domain

/**
 * The type of a [Transaction]; [unknown] for types this SDK does not know, see [TransactionTypes].
 */
interface TransactionType {

    val name: String

    val unknown: Boolean

}

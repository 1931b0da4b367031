package io.renbeza.client.domain

/**
 * The cardholder verification method of a [Transaction]; [unknown] for methods this SDK does not
 * know.
 */
interface TransactionCvm {

    val name: String

    val unknown: Boolean

}

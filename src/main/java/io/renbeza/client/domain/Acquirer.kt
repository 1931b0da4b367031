package io.renbeza.client.domain

/**
 * The acquirer involved in a transaction.
 */
interface Acquirer {

    val processor: PaymentProcessor?

    val name: String

    val acquirerTerminalId: String?

    val acquirerStoreId: String?

    val id: Long

}

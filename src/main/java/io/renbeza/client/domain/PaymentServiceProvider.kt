package io.renbeza.client.domain

/**
 * A payment service provider, for example the one a [CardToken] was issued by.
 */
interface PaymentServiceProvider {

    val id: String

    val name: String

}

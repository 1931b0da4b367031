package io.renbeza.client.domain

/**
 * A payment processor; [unknown] for processors this SDK does not know, see [PaymentProcessors].
 */
interface PaymentProcessor {

    val name: String

    val unknown: Boolean

}

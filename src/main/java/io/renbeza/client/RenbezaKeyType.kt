package io.renbeza.client

/**
 * The type of a [RenbezaKey]; [unknown] for types this SDK does not know.
 */
interface RenbezaKeyType {

    val name: String

    val unknown: Boolean

}

package io.renbeza.client

/**
 * A privilege granted to the client by the Renbeza app; [unknown] for names this SDK does not know.
 */
interface Privilege {

    val name: String

    val unknown: Boolean

}

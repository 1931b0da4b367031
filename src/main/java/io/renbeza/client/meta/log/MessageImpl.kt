package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.LogMessage

/** A formatted [message], with the [args] and [throwable] it was built from. */
class MessageImpl(
    override val message: String,
    override val args: Array<Any?> = emptyArray(),
    override val throwable: Throwable? = null,
) : LogMessage {

    override fun toString(): String = message

}

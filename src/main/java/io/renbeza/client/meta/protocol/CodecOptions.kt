package io.renbeza.client.meta.protocol

import io.renbeza.client.meta.logging2.Log2

/**
 * Settings of a message codec: its [log], the [protocol] it starts with (null for its own default),
 * whether messages are described verbosely by default, and per message id [options].
 */
class CodecOptions(
    val log: Log2,
    val protocol: Protocol? = null,
    val defaultOption: Boolean = false,
    private val options: Map<MessageId2, Option> = emptyMap(),
) {

    /** The option set for [messageId], or null for the default. */
    fun optionFor(messageId: MessageId2): Option? = options[messageId]

    override fun toString(): String = "Options[$protocol; verbose: $defaultOption; $options]"

}

/** How a message is handled; [verbose] messages are described with their data. */
data class Option(val verbose: Boolean = false)

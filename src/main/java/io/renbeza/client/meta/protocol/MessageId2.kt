package io.renbeza.client.meta.protocol

/**
 * Identifies a kind of message: the [code] within the module [variant].
 */
data class MessageId2(val code: Int, val variant: Int)

typealias MessageId = MessageId2

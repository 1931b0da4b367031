package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

/**
 * Module 20, the configuration messages: the base identifiers under variant 20.
 */
object MessageData : MessageIdCollection {

    private const val SIZE = 20

    override fun size(): Int = SIZE

    override val messageIds: Set<MessageId2> = DefaultMessageIds.messageIds.mapTo(LinkedHashSet()) { it.copy(variant = SIZE) }

}

package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

/**
 * Module 0: the base message identifiers, which every other module repeats under its own variant.
 */
object DefaultMessageIds : MessageIdCollection {

    val PRIMARY_ID = MessageId2(1, 0)
    val SECONDARY_ID = MessageId2(2, 0)
    val TERTIARY_ID = MessageId2(3, 0)
    val QUATERNARY_ID = MessageId2(4, 0)

    override fun size(): Int = 0

    override val messageIds: Set<MessageId2> = setOf(PRIMARY_ID, SECONDARY_ID, TERTIARY_ID, QUATERNARY_ID)

}

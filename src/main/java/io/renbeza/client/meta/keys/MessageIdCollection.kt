package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

/**
 * A module holding a set of message identifiers.
 *
 * @see MessageId2
 */
interface MessageIdCollection : Iterable<MessageId2> {

    /**
     * The variant shared by the message identifiers of this module.
     *
     * @see MessageId2.variant
     */
    fun size(): Int

    /**
     * Retrieve a set of all of the stored message identifiers.
     */
    val messageIds: Set<MessageId2>

    /**
     * Iteration walks messageIds, so a loop over the module sees each identifier once, in the
     * set's order.
     */
    override fun iterator(): Iterator<MessageId2> {

        return messageIds.iterator()

    }

}

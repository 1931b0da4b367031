package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

/**
 * What the base message ids of [DefaultMessageIds] stand for in every module, which repeats them
 * under its own variant: the request itself, an update while it processes, and its completion.
 * Only the code is compared, whatever the variant.
 */
object KeyRegistry {

    fun requestId(): MessageId2 = DefaultMessageIds.PRIMARY_ID

    fun processingId(): MessageId2 = DefaultMessageIds.SECONDARY_ID

    fun completionId(): MessageId2 = DefaultMessageIds.TERTIARY_ID

}

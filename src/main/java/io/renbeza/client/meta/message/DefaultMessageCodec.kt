/*
 * A concrete codec that fixes the format at 1, maps any protocol of format 1 or higher to the
 * ResultKeys chunk spec, and builds every envelope as a ProtocolMessage. Requests draw positive
 * sequence numbers from the inherited counter. Replies reuse the number of the message they
 * answer, with the negative flag set. Incoming messages arrive through newMessage, called from
 * fromMessage. The option for each message comes from the codec options by id, with a fallback
 * built from options.defaultOption.
 */
package io.renbeza.client.meta.message

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.keys.Preferences
import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.keys.ResponseData.ResultKeys
import io.renbeza.client.meta.protocol.BundleKey
import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.MessageSpec
import io.renbeza.client.meta.protocol.ModuleRegistry
import io.renbeza.client.meta.protocol.Option
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.Sequence

internal class DefaultMessageCodec(
        version: Int = 1,
        name: String,
        options: CodecOptions,
        protocols: Set<Protocol>? = null
) : AbstractMessageCodec(1, version, name, options, protocols) {

    private val defaultOption = Option(verbose = options.defaultOption)

    /**
     * Version 1 or higher selects the Preferences registry; lower versions get none.
     */
    override fun getFormat(protocol: Protocol): ModuleRegistry? = if (protocol.version >= 1) Preferences else null

    /**
     * Format 0 or lower has no spec, so checkStatus sets bit 2 and toMessage throws.
     */
    override fun getProtocolSpec(protocol: Protocol): MessageSpec? = if (protocol.format >= 1) ResultKeys else null

    /**
     * Called by fromMessage. The decode status passes through checkStatus, so the chunk bits are
     * ORed onto what decoding already found. A message that has a replyTo is named "remote"
     * instead of taking the codec name.
     */
    override fun newMessage(
            id: MessageId2,
            protocol: Protocol,
            sequence: Sequence,
            statusCode: Int,
            data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            remote: Messenger?,
            tag: String?,
    ): ResponseData =
        ProtocolMessage(
            statusCode = checkStatus(protocol, data, statusCode),
            protocol = protocol,
            name = if (remote == null) name else "remote",
            id = id,
            tag = tag,
            sequence = sequence,
            option = optionFor(id),
            data = data,
            remote = remote
    )

    /**
     * Appends, one per line, the keys that Preferences reports for the result, receipt and failure
     * chunks after the codec's own description.
     */
    override fun describeDetails() = StringBuilder(toString()).apply {
        ResultKeys.RESULT_KEY.also {
            append("\n - ").append(it).append(" = ").append(Preferences.readKeys(it))
            append("\n - ").append(ResultKeys.RECEIPT_KEY).append(" = ").append(Preferences.readKeys(ResultKeys.RECEIPT_KEY))
            append("\n - ").append(ResultKeys.FAILURE_KEY).append(" = ").append(Preferences.readKeys(ResultKeys.FAILURE_KEY))
        }
    }.toString()

    /**
     * Uses the per-id option from the codec options, or the shared default when none is set.
     */
    fun optionFor(messageId: MessageId2): Option {
        return options.optionFor(messageId) ?: defaultOption
    }

    /**
     * incrementAndGet gives 1 for the first request and 2 for the next, even when several threads
     * share this codec; the request has no remote.
     */
    override fun newRequest(
            id: MessageId2,
            data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            protocol: Protocol,
            tag: String?,
    ): ResponseData = ProtocolMessage(
        statusCode = checkStatus(protocol, data),
        protocol = protocol,
        name = name,
        id = id,
        tag = tag,
        sequence = Sequence(sequenceCounter.incrementAndGet(), false),
        option = optionFor(id),
        data = data
    )

    /**
     * The reply keeps the request's id and sequence number and only sets negative, which
     * writeSequence sends as a negative arg2; for example, request 5 is answered with arg2 -5.
     */
    override fun newReply(
            message: Envelope,
            reply: Map<BundleKey<PersistableBundle>, PersistableBundle>,
            protocol: Protocol,
            tag: String?
    ): ResponseData = ProtocolMessage(
        statusCode = checkStatus(protocol, reply),
        protocol = protocol,
        name = name,
        id = message.id,
        tag = tag,
        sequence = message.sequence.copy(negative = true),
        option = optionFor(message.id),
        data = reply
    )

}

package io.renbeza.client.meta.protocol

import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle

/**
 * Turns envelopes into android.os.Message instances and back, for the [protocols] it supports.
 */
interface MessageCodec {

    val name: String

    val options: CodecOptions

    /** The supported protocols, lowest first. */
    val protocols: List<Protocol>

    /** The protocol new messages are written in. */
    val protocol: Protocol

    fun setProtocol(protocol: Protocol)

    fun supportsProtocol(protocol: Protocol?): Boolean

    /** The key registry of [protocol], or null if it has none. */
    fun getFormat(protocol: Protocol): ModuleRegistry?

    /** The chunks of [protocol], or null if it cannot be encoded. */
    fun getProtocolSpec(protocol: Protocol): MessageSpec?

    fun newRequest(id: MessageId2, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol = this.protocol, tag: String? = null): Envelope

    fun newReply(message: Envelope, reply: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol = message.protocol, tag: String? = null): Envelope

    fun fromMessage(msg: Message): Envelope

    fun toMessage(message: Envelope, from: Messenger): Message

    fun describeDetails(): String

}

/*
 * Converts between Android Message objects and envelopes. Outgoing envelopes are flattened into
 * what, arg1, arg2, replyTo and one parcelable bundle per chunk key of the protocol spec, and
 * incoming messages are read back the same way. Problems found while decoding become status bits
 * on the envelope instead of exceptions. The codec keeps a sorted list of supported protocols and
 * one current protocol, which can only move to a listed entry. Subclasses supply the spec lookup
 * and build the concrete envelope in newMessage.
 */
package io.renbeza.client.meta.message

import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleKey
import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageCodec
import io.renbeza.client.meta.protocol.MessageException
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.Sequence
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.concurrent.atomic.AtomicInteger

internal abstract class AbstractMessageCodec(
        format: Int,
        version: Int,
        override val name: String,
        override final val options: CodecOptions,
        protocols: Set<Protocol>? = null
) : MessageCodec {

    val log = options.log + "msg"

    val sequenceCounter = AtomicInteger(0)

    /**
     * Starts from the protocol given in the options, or from one built from the constructor's
     * version and format; the init block may replace it.
     */
    private var currentProtocol: Protocol = options.protocol ?: Protocol(version, format)

    /**
     * Sorted, so first() is the lowest supported protocol; when no set is given, the starting
     * protocol is the only entry.
     */
    final override val protocols: List<Protocol> = protocols?.toList()?.sorted() ?: listOf(currentProtocol)

    final override val protocol: Protocol
        get() = currentProtocol

    init {
        // Runs after both properties above are set, because Kotlin initializes in declaration
        // order; a configured protocol that is not in the list falls back to the lowest listed
        // one.
        if (currentProtocol !in this.protocols) {
            setProtocol(this.protocols.first())
        }
    }

    final override fun setProtocol(protocol: Protocol) {
        // An unsupported protocol leaves the current one unchanged and reports nothing.
        if (supportsProtocol(protocol)) currentProtocol = protocol
    }

    final override fun supportsProtocol(protocol: Protocol?): Boolean = protocol in protocols

    // status bits: 2 = no spec for the protocol, 4 = main chunk missing or empty, 8 = no data at all
    fun checkStatus(protocol: Protocol, data: Map<BundleKey<PersistableBundle>, PersistableBundle>?, code: Int = 0): Int {
        // Bits are ORed into the incoming code, so bits set earlier by fromMessage are kept; for
        // example, code 1 with null data and a known spec gives 1|4|8 = 13.
        var status = code
        val spec = getProtocolSpec(protocol)
        if (spec != null) {
            val bundle = data?.get(spec.defaultKey)
            if (bundle == null || bundle.isEmpty) status = status or 4
        } else {
            status = status or 2
        }
        if (data == null) status = status or 8
        return status
    }

    abstract fun newMessage(id: MessageId2, protocol: Protocol, sequence: Sequence, statusCode: Int, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, remote: Messenger?, tag: String? = null): Envelope

    override fun fromMessage(msg: Message): Envelope {

        // read core fields
        val remote = msg.replyTo
        // Status 1 marks a message with no replyTo; decoding still continues so that an envelope
        // is built.
        var status = 0
        if (remote == null) {
            log.log(6, "__a4d6fe8b2432ac6e000d846750b037a7a1fc12629555b1f70df872bc28c937bf__%s__1b98ce22e8b882a24b047a8c7358d911__%s", msg, this)
            status = 1
        }

        // read protocol and data chunks
        val protocol = msg.readProtocol()
        val chunks = linkedMapOf<BundleKey<PersistableBundle>, PersistableBundle>()
        val spec = getProtocolSpec(protocol)
        if (spec != null) {
            for (chunk in spec) {
                try {
                    // Chunks that are absent or empty are left out of the map, so consumers only
                    // see keys that have content.
                    msg.readBundle(chunk.key)?.takeIf { !it.isEmpty }?.let { chunks[chunk] = it }
                } catch (e: Exception) {
                    log.log(6, e, "__53de0caab45b43306c55fa11159486756410488d84bf15787acde0b4797366df__%s__1b98ce22e8b882a24b047a8c7358d911__%s", chunk, msg)
                    // A chunk that fails to unparcel sets bit 0x10, and the loop goes on to the
                    // remaining keys.
                    status = status or 0x10
                }
            }
            if (chunks[spec.defaultKey] == null) status = status or 4
        } else {
            log.log(6, "__74bae73ad6c4e89900437f7abdee8afb05f3a63b09a9d62e89c891d272bf1147__%s__1b98ce22e8b882a24b047a8c7358d911__%s", protocol, msg)
            // With no spec nothing is read, and the envelope gets an empty chunk map.
            status = status or 2
        }

        return newMessage(msg.readId(), protocol, msg.readSequence(), status, chunks, remote)

    }

    /**
     * peekData avoids creating an empty Bundle on a message without data. The class loader is set
     * so the PersistableBundle can be unparceled, and anything that is not a non-empty
     * PersistableBundle reads as null.
     */
    fun Message.readBundle(key: String): PersistableBundle? = if (peekData() != null) data.apply { classLoader = AbstractMessageCodec::class.java.classLoader }.getParcelable<Parcelable>(key)?.let { it as? PersistableBundle }?.takeIf { it.size() > 0 } else null

    /**
     * Message.data creates the bundle when needed; a null or empty bundle is not written and is
     * reported with false.
     */
    fun Message.writeBundle(key: String, bundle: PersistableBundle?): Boolean {
        if (bundle !== null && !bundle.isEmpty) {
            data.putParcelable(key, bundle)
            return true
        } else {
            return false
        }
    }

    override fun toMessage(message: Envelope, from: Messenger): Message {
        // The message comes from the platform pool, and the header fields use the MessageFields
        // encoding so that fromMessage can reverse them.
        val msg = Message.obtain()
        msg.writeId(message.id)
        msg.writeProtocol(message.protocol)
        msg.writeSequence(message.sequence)
        msg.replyTo = from
        // Each chunk key in the spec gets its own parcelable entry. A protocol with no spec throws
        // MessageException after id, protocol, sequence and replyTo have already been set.
        getProtocolSpec(message.protocol)?.forEach { chunk ->
            msg.writeBundle(chunk.key, message.getBundle(chunk))
        } ?: throw MessageException(message, "!${message.protocol}")
        return msg
    }

    override fun toString() = ObjectFormatter.format(this, currentProtocol, options)

}

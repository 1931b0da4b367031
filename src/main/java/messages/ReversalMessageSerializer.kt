/*
 * Serializes a ReversalMessage as a two-element structure: data goes through ClientData's
 * generated serializer, and uuid is written as a string. Writing emits both elements in index
 * order. Reading accepts sequential or index-driven decoding, records which elements arrived and
 * fails if either is missing. The file-level suppression allows the library-internal
 * GeneratedSerializer and throwMissingFieldException to be used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package messages

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

// The plugin-generated serializer of ClientData (MessageData.kt).
private val MessageDataSerializer = ClientData.serializer()

@OptIn(InternalSerializationApi::class)
object ReversalMessageSerializer : GeneratedSerializer<ReversalMessage> {
    // Element order defines the indices 0 and 1 that serialize, deserialize and childSerializers
    // all rely on.
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.calderex.vt.sdk.shared.messages.ReversalMessage") {
            element("data", MessageDataSerializer.descriptor)
            element<String>("uuid")
        }

    override fun serialize(encoder: Encoder, value: ReversalMessage) {
        encoder.encodeStructure(descriptor) {
            encodeSerializableElement(
                descriptor, 0, MessageDataSerializer, value.data
            )
            encodeStringElement(descriptor, 1, value.uuid)
        }
    }

    override fun deserialize(decoder: Decoder): ReversalMessage {
        // Records which elements were read. Bit 1 is data and bit 2 is uuid, so 3 means both were
        // present. A clear bit is reported as a missing field.
        var bitMask0 = 0
        var local0: ClientData? = null
        var local1: String? = null
        decoder.decodeStructure(descriptor) {
            // When the format guarantees descriptor order, both elements are read directly,
            // without asking for indices.
            if (decodeSequentially()) {
                local0 = decodeSerializableElement(
                    descriptor, 0, MessageDataSerializer, null
                )
                bitMask0 = bitMask0 or 1
                local1 = decodeStringElement(descriptor, 1)
                bitMask0 = bitMask0 or 2
            } else {
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    when (index) {
                        0 -> {
                            // Passing the previous local0 lets a repeated data element be decoded
                            // against the earlier value.
                            local0 = decodeSerializableElement(
                                descriptor, 0, MessageDataSerializer, local0
                            )
                            bitMask0 = bitMask0 or 1
                        }

                        1 -> {
                            local1 = decodeStringElement(descriptor, 1)
                            bitMask0 = bitMask0 or 2
                        }

                        // DECODE_DONE ends the loop; any other unexpected index is rejected as an
                        // unknown field.
                        CompositeDecoder.DECODE_DONE -> break
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // For example, input with only uuid leaves the mask at 2, so the exception reports data as
        // missing.
        if (bitMask0 != 3) throwMissingFieldException(bitMask0, 3, descriptor)
        // Once the mask equals 3, both locals have been assigned, so the assertions hold.
        return ReversalMessage(local0!!, local1!!)
    }

    // Element serializers listed in descriptor index order.
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(MessageDataSerializer, String.serializer())
}

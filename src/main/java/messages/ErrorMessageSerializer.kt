/*
 * Reads and writes ErrorMessage with kotlinx.serialization as a structure holding exactly one
 * required element, "error", of type NexiError. The descriptor declares that element. deserialize
 * reads it either in declared order or through an index loop, records its presence in a bit mask,
 * and rejects input that lacks it. serialize writes the same element back with the same NexiError
 * serializer. The file-level suppression allows calls to library-internal helpers such as
 * throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package messages

import com.calderex.vt.sdk.shared.exception.NexiError
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object ErrorMessageSerializer : GeneratedSerializer<ErrorMessage> {
    /**
     * The element count of 1 makes index 0 the only valid element index for both encoding and
     * decoding.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.calderex.vt.sdk.shared.messages.ErrorMessage",
         this, 1).also {
        // The false flag marks "error" as not optional, so decoding demands it.
        it.addElement("error", false)
    }

    override fun deserialize(decoder: Decoder): ErrorMessage {
        var error: NexiError? = null
        // Bit mask of decoded elements: bit 0 becomes 1 once "error" has been read.
        var seen = 0

        with(decoder.beginStructure(descriptor)) {
            // When the format promises elements in declared order, element 0 is read directly and
            // the index loop is skipped.
            if (decodeSequentially()) {
                error = decodeSerializableElement(descriptor, 0, NexiError.serializer(), null)
                seen = 1
            } else loop@ while(true)  {
                    when (val index = decodeElementIndex(descriptor)) {
                        0 -> {
                            // The value already decoded is passed as the previous value, so a
                            // repeated "error" key is decoded against it.
                            error = decodeSerializableElement(descriptor, 0, NexiError.serializer(), error)
                            seen = 1
                        }
                        // Any index other than 0 or DECODE_DONE fails with UnknownFieldException.
                        CompositeDecoder.DECODE_DONE -> break@loop
                        else -> throw UnknownFieldException(index)
                    }
                }
            endStructure(descriptor)
        }

        // The error field is required
        if (1 != (seen and 1)) {
            throwMissingFieldException(seen, 1, descriptor)
        }
        // The presence mask is passed to the ErrorMessage constructor along with the decoded
        // error.
        return ErrorMessage(seen, error!!)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(NexiError.serializer())

    override fun serialize(encoder: Encoder, value: ErrorMessage) =
        with(encoder.beginStructure(descriptor)) {
            encodeSerializableElement(descriptor, 0, NexiError.serializer(), value.error)
            endStructure(descriptor)
        }
}

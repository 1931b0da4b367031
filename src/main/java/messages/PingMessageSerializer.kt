/*
 * Converts PingMessage to and from kotlinx.serialization formats by hand, using two optional
 * elements, random and epoch. Decoding reads them either in fixed order or by index, records which
 * ones arrived in a bit mask, and passes the values and mask to PingMessage's constructor.
 * Encoding hands the field writing to PingMessage.write$Self between beginStructure and
 * endStructure. The file-level suppression allows calls into the library's internal declarations.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package messages

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object PingMessageSerializer : GeneratedSerializer<PingMessage> {
    /**
     * Second argument true marks each element optional; indices 0 and 1 must match those used in
     * childSerializers and deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.calderex.vt.sdk.shared.messages.PingMessage", this, 2).also { descriptor ->
        descriptor.addElement("random", true)
        descriptor.addElement("epoch", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(Int.serializer(), Long.serializer())
    }

    override fun deserialize(decoder: Decoder): PingMessage {
        // Absent elements keep these zero defaults, and seen starts with no bits set.
        var `random`: Int = 0
        var `epoch`: Long = 0L
        var `seen`: Int = 0
        val decoder0 = decoder.beginStructure(this.descriptor)
        // A decoder reporting sequential mode delivers every element in declaration order, so both
        // are read directly and seen becomes 3 (1 or 2).
        if (decoder0.decodeSequentially()) {
            `random` = decoder0.decodeIntElement(this.descriptor, 0)
            `epoch` = decoder0.decodeLongElement(this.descriptor, 1)
            `seen` = 3
        } else {
            var `flag`: Boolean = true
            while (`flag`) {
                // Index -1 means the input has no more elements, and any index other than 0 or 1
                // throws UnknownFieldException.
                val _index = decoder0.decodeElementIndex(this.descriptor)
                when(_index) {
                    -1 -> {
                        `flag` = false
                    }
                    0 -> {
                        `random` = decoder0.decodeIntElement(this.descriptor, 0)
                        // Bit 1 marks random and bit 2 marks epoch, so input holding only epoch
                        // ends with seen = 2.
                        `seen` = `seen` or 1
                    }
                    1 -> {
                        `epoch` = decoder0.decodeLongElement(this.descriptor, 1)
                        `seen` = `seen` or 2
                    }
                    else -> throw UnknownFieldException(_index)
                }
            }
        }
        // Closes the structure after the last read and before the object is built.
        decoder0.endStructure(this.descriptor)
        // the bit mask tells the constructor which elements were present in the input
        return PingMessage(`seen`, `random`, `epoch`)
    }

    override fun serialize(encoder: Encoder, obj: PingMessage) {
        val compositeEncoder = encoder.beginStructure(this.descriptor)
        PingMessage.`write$Self`(obj, compositeEncoder, this.descriptor as PluginGeneratedSerialDescriptor)
        compositeEncoder.endStructure(this.descriptor)
    }
}

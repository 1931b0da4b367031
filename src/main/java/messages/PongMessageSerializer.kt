/*
 * Converts PongMessage to and from kotlinx.serialization formats by hand, using three elements:
 * random, epochPing and epochPong. Decoding reads them in fixed order or by index, tracks which
 * ones arrived in a bit mask, and passes the values and mask to PongMessage's constructor.
 * Encoding delegates the field writing to PongMessage.write$Self between beginStructure and
 * endStructure. The file-level suppression allows use of the library's internal declarations.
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
object PongMessageSerializer : GeneratedSerializer<PongMessage> {
    /**
     * random and epochPing are added as required (false) and only epochPong as optional (true);
     * indices 0 to 2 must match childSerializers and deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.calderex.vt.sdk.shared.messages.PongMessage", this, 3).also { descriptor ->
        descriptor.addElement("random", false)
        descriptor.addElement("epochPing", false)
        descriptor.addElement("epochPong", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(Int.serializer(), Long.serializer(), Long.serializer())
    }

    override fun deserialize(decoder: Decoder): PongMessage {
        // Elements missing from the input keep these zero defaults, and seen starts empty.
        var `random`: Int = 0
        var `epochPing`: Long = 0L
        var `epochPong`: Long = 0L
        var `seen`: Int = 0
        val decoder0 = decoder.beginStructure(this.descriptor)
        // In sequential mode all three elements arrive in order, so seen is set to 7 (1 or 2 or
        // 4).
        if (decoder0.decodeSequentially()) {
            `random` = decoder0.decodeIntElement(this.descriptor, 0)
            `epochPing` = decoder0.decodeLongElement(this.descriptor, 1)
            `epochPong` = decoder0.decodeLongElement(this.descriptor, 2)
            `seen` = 7
        } else {
            var `flag`: Boolean = true
            while (`flag`) {
                // Index -1 ends the loop, and indices outside 0 to 2 throw UnknownFieldException.
                val _index = decoder0.decodeElementIndex(this.descriptor)
                when(_index) {
                    -1 -> {
                        `flag` = false
                    }
                    0 -> {
                        `random` = decoder0.decodeIntElement(this.descriptor, 0)
                        // Bits 1, 2 and 4 mark random, epochPing and epochPong, so input without
                        // epochPong ends with seen = 3.
                        `seen` = `seen` or 1
                    }
                    1 -> {
                        `epochPing` = decoder0.decodeLongElement(this.descriptor, 1)
                        `seen` = `seen` or 2
                    }
                    2 -> {
                        `epochPong` = decoder0.decodeLongElement(this.descriptor, 2)
                        `seen` = `seen` or 4
                    }
                    else -> throw UnknownFieldException(_index)
                }
            }
        }
        // Ends the structure once reading finishes, before the object is constructed.
        decoder0.endStructure(this.descriptor)
        // the bit mask tells the constructor which elements were present in the input
        return PongMessage(`seen`, `random`, `epochPing`, `epochPong`)
    }

    override fun serialize(encoder: Encoder, obj: PongMessage) {
        val compositeEncoder = encoder.beginStructure(this.descriptor)
        // The descriptor is cast because write$Self takes the concrete descriptor type.
        PongMessage.`write$Self`(obj, compositeEncoder, this.descriptor as PluginGeneratedSerialDescriptor)
        compositeEncoder.endStructure(this.descriptor)
    }
}

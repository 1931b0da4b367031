package io.renbeza.client.meta.protocol

/**
 * The int form of a [MessageId2], as carried in Message.what: the variant in the high 16 bits and
 * the code in the low 16. For example, code 500 with variant 10 gives 0x000A01F4.
 */
object Codes {

    fun toCode(id: MessageId2): Int = (id.variant shl 16) or (id.code and 0xFFFF)

    fun fromCode(code: Int): MessageId2 = MessageId2(code and 0xFFFF, code ushr 16)

}

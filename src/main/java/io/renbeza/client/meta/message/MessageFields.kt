/*
 * Extension functions that pack envelope headers into the integer fields of a Message. The id goes
 * into what, the protocol into arg1, and the sequence into arg2, with the sign of arg2 carrying
 * the negative flag.
 */
package io.renbeza.client.meta.message

import android.os.Message
import io.renbeza.client.meta.protocol.Codes
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.Sequence
import kotlin.math.absoluteValue

internal const val TAG = "msg"

internal fun Message.writeProtocol(protocol: Protocol) {
    // Format fills the upper 16 bits and version the lower 16; format 1 with version 1 gives
    // 65537.
    this.arg1 = protocol.format shl Int.SIZE_BITS / 2 or protocol.version
}

internal fun Message.writeSequence(sequence: Sequence) {
    this.arg2 = if (sequence.negative) -sequence.number else sequence.number
}

internal fun Message.readId() = Codes.fromCode(what)

internal fun Message.writeId(id: MessageId2) {
    what = Codes.toCode(id)
}

internal fun Message.readProtocol() = this.arg1.let { Protocol(version = it.toShort().toInt(), format = it.ushr(Int.SIZE_BITS / 2)) }

internal fun Message.readSequence(): Sequence {
    return Sequence(this.arg2.absoluteValue, this.arg2 < 0)
}

/*
 * Serializable handshake payload that pairs a public key byte array with an identifier. Its
 * equality, hashing and string form use the array contents rather than the array reference.
 */
package messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.calderex.vt.sdk.shared.messages.HandshakeMessage")
class HandshakeMessage(
        val publicKey: ByteArray,
        val identifier: String
) {
    override fun toString(): String {
        return "HandshakeMessage(publicKey=${publicKey.contentToString()}, identifier=$identifier)"
    }

    override fun equals(other: Any?): Boolean = other is HandshakeMessage
            && other.publicKey.contentEquals(publicKey)
            && other.identifier == identifier

    override fun hashCode(): Int {
        var result = publicKey.contentHashCode()
        // The hash is built from the same two fields that equals compares, so messages that are
        // equal get equal hashes.
        result = 31 * result + identifier.hashCode()
        return result
    }
}

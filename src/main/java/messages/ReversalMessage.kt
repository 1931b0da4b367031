/*
 * Reversal request that carries client data and a uuid and is serialized through
 * ReversalMessageSerializer.
 */
package messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = ReversalMessageSerializer::class)
@SerialName("com.calderex.vt.sdk.shared.messages.ReversalMessage")
class ReversalMessage(
        val data: ClientData,
        val uuid: String
) {
    override fun toString(): String {
        return "ReversalMessage(data=$data, uuid=$uuid)"
    }

    // Identity is the uuid alone
    override fun equals(other: Any?): Boolean = other is ReversalMessage && other.uuid == uuid

    /**
     * The hash uses only the uuid, matching equals, so two reversals with different data but the
     * same uuid count as the same key.
     */
    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}

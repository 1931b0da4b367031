/*
 * Serializable message carrying client data and an array of information keys; equality and hashing
 * compare only the keys, by array content.
 */
package messages

import com.calderex.vt.sdk.shared.enums.InformationKey
import kotlinx.serialization.Serializable

@Serializable
class InformationMessage(
    val data: ClientData,
    val keys: Array<InformationKey> = arrayOf()
) {
    override fun equals(other: Any?): Boolean =
        other is InformationMessage && other.keys.contentEquals(this.keys)

    override fun hashCode(): Int = keys.contentHashCode()
    override fun toString(): String = "InformationMessage(data=$data, keys=${keys.contentToString()})"
}

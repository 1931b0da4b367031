/*
 * Serializable reply carrying client data together with model JSON, an error, or both.
 */
package messages

import com.calderex.vt.sdk.shared.exception.NexiError
import kotlinx.serialization.Serializable

@Serializable
class ModelMessage(
    val data: ClientData,
    val modelJson: String?,
    val error: NexiError?
) {
    /**
     * Success form that leaves error null.
     */
    constructor(data: ClientData, modelJson: String?) : this(data, modelJson, null)

    /**
     * Equality and hashing ignore data, so only modelJson and error count.
     */
    override fun equals(other: Any?): Boolean {
        return other is ModelMessage && other.modelJson == modelJson && other.error == error
    }

    /**
     * Uses the usual 31-multiplier combination, and a null field adds 0.
     */
    override fun hashCode(): Int {
        var result = modelJson?.hashCode() ?: 0
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "ModelMessage(data=$data, modelJson=$modelJson, error=$error)"

}

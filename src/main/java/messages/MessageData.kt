/*
 * Serializable client data holding a jwt string and an optional locale.
 */
package messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.calderex.vt.sdk.shared.messages.ClientData")
data class ClientData(
        val jwt: String,
        val locale: String?
) {
        /**
         * Builds client data with only a locale and sets jwt to an empty string.
         */
        constructor(locale: String?) : this("", locale)

        override fun toString(): String {
                return "ClientData(jwt=$jwt, locale=$locale)"
        }

        companion object {
                /**
                 * Holds an empty jwt and a null locale.
                 */
                private val EMPTY = ClientData(null)
        }
}

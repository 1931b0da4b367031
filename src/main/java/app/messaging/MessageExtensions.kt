package app.messaging

import android.os.Message
import app.protocol.ProtocolConstants

/**
 * Retrieves the request ID from the message, if it exists.
 */
internal val Message.requestId: String?
	get() = data.getString(ProtocolConstants.idName)

/**
 * Determines whether the message is a system message.
 * System messages have IDs in the range 100 until 200.
 */
internal fun Message.isSystemMessage(): Boolean {
	return 100 <= what && what < 200
}

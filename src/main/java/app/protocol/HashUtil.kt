/*
 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters.
 */
package app.protocol

import java.security.MessageDigest

object HashUtil {
    fun md5Hex(s: String) = MessageDigest.getInstance("MD5")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

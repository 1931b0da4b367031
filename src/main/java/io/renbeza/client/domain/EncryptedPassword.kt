/*
 * Holds an encrypted password as an IntArray together with the name of the key it belongs to, and
 * passes null as the second RenbezaPassword argument. Each public constructor converts its byte,
 * char or int input to an IntArray, forwarding the clobber flag, and takes the name from a
 * RenbezaKey through name(key), which throws IllegalArgumentException for any key type but
 * PASSWORD.
 */
package io.renbeza.client.domain

import io.renbeza.client.fromHexArray
import io.renbeza.client.fromByteArray
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.util.ArrayClearer

class EncryptedPassword internal constructor(password: IntArray, val name: String)
    : RenbezaPassword(password, null) {
    /**
     * Copies the other instance's array instead of sharing it, passing true as the copy flag.
     */
    @InternalRenbezaApi
    constructor(encryptedPassword: EncryptedPassword)
            : this(ArrayClearer.copyOf(encryptedPassword.password, true), encryptedPassword.name)

    @InternalRenbezaApi
    constructor(password: ByteArray, name: String, clobber: Boolean = true)
            : this(fromByteArray(password, clobber), name)

    @JvmOverloads
    constructor(encryptedPassword: IntArray, key: RenbezaKey, clobber: Boolean = true)
            : this(ArrayClearer.copyOf(encryptedPassword, clobber), name(key))

    @JvmOverloads
    constructor(encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true)
            : this(fromByteArray(encryptedPassword, clobber), name(key))

    @JvmOverloads
    constructor(encryptedPassword: CharArray, key: RenbezaKey, clobber: Boolean = true)
            : this(fromHexArray(encryptedPassword, clobber), name(key))

    companion object {
        fun name(key: RenbezaKey): String {
            if (key.type != RenbezaKeyTypes.PASSWORD) {
                throw IllegalArgumentException("!$key")
            }
            return key.name
        }
    }
}

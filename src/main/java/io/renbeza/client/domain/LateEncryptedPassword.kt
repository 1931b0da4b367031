package io.renbeza.client.domain

import io.renbeza.client.fromCharArray
import io.renbeza.client.RenbezaKey
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.util.ArrayClearer

class LateEncryptedPassword : RenbezaPassword {

    /**
     * Builds a new instance from another password's array through ArrayClearer.copyOf.
     */
    @InternalRenbezaApi
    internal constructor(password: LateEncryptedPassword) : this(ArrayClearer.copyOf(password.password, true))

    internal constructor(password: IntArray) : super(password)

    constructor(password: CharArray, clobber: Boolean = true) : this(fromCharArray(password, clobber))

    /**
     * Returns the password encrypted with the given [key].
     * @param key the key used to encrypt the password.
     */
    fun encrypt(key: RenbezaKey): EncryptedPassword {
        // The result holds both the ciphertext and the key that produced it.
        return EncryptedPassword(key.encrypt(password), key)
    }
}

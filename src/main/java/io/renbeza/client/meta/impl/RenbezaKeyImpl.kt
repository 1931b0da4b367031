package io.renbeza.client.meta.impl

import io.renbeza.client.Descriptor
import io.renbeza.client.RENBEZA_KEY_ALGORITHM
import io.renbeza.client.RENBEZA_KEY_TRANSFORMATION
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.fromCharArray
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * A public key of the Renbeza app ([descriptor]), which encrypts what only the app may read, such
 * as a password; [key] is its X.509 encoding.
 */
class RenbezaKeyImpl(
    override val descriptor: Descriptor,
    override val type: RenbezaKeyType,
    override val name: String,
    override val expires: Long,
    override val key: ByteArray,
) : RenbezaKey {

    override val publicKey: PublicKey = KeyFactory.getInstance(RENBEZA_KEY_ALGORITHM).generatePublic(X509EncodedKeySpec(key))

    override fun encrypt(data: ByteArray): ByteArray =
        Cipher.getInstance(RENBEZA_KEY_TRANSFORMATION).run {
            init(Cipher.ENCRYPT_MODE, publicKey)
            doFinal(data)
        }

    /** Encrypts the UTF-8 bytes of [data], which is cleared. */
    override fun encrypt(data: CharArray): ByteArray = encrypt(fromCharArray(data, clobber = true))

    /** Encrypts [data], one byte each. */
    override fun encrypt(data: IntArray): ByteArray = encrypt(ByteArray(data.size) { data[it].toByte() })

    override fun toString(): String = "RenbezaKey[$type: $name, expires $expires; ${descriptor.app}]"
}

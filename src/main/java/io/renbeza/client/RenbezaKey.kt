package io.renbeza.client

import java.security.PublicKey

/**
 * A key has a descriptor, type, name and expiry time stamp, and is exposed both as a PublicKey and
 * as raw bytes. Every encrypt overload returns bytes.
 */
interface RenbezaKey {

    /** The descriptor associated with this key. */
    val descriptor: Descriptor

    /** The type of this key. */
    val type: RenbezaKeyType

    /** The human-friendly name of this key. */
    val name: String

    /** The key expiration time stamp. */
    val expires: Long

    /** The public key of this key. */
    val publicKey: PublicKey

    /** The raw key bytes. */
    val key: ByteArray

    /** Encrypts the provided data. */
    fun encrypt(data: ByteArray): ByteArray

    /** Encrypts the provided data. */
    fun encrypt(data: CharArray): ByteArray

    /** Encrypts the provided data. */
    fun encrypt(data: IntArray): ByteArray

}

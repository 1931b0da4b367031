/*
 * Manages AES secret keys in the Android keystore that protect message payloads exchanged with a
 * named source. performKeyExchange derives a key by ECDH from a handshake and stores it under an
 * alias built from the source and the handshake identifier. encryptPayload later rebuilds that
 * same alias from the message's identifier, loads the key and encrypts the payload in place.
 * Pending key pairs link the two halves of an exchange this side started. Expired prefixed keys
 * are purged at construction and before each encryption.
 */
package app.protocol

import android.os.Message
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import app.messaging.KeyExchange
import app.messaging.error
import app.messaging.isSystemMessage
import app.messaging.verbose
import app.protocol.ProtocolConstants as constants
import messages.HandshakeMessage
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeyStoreManager : ConstantsHolder {

    companion object {
        /**
         * True only when the message has a data bundle holding a string under the identifier name,
         * the value encryptPayload falls back on when no identifier is passed.
         */
        fun hasKeyIdentifier(source: String, msg: Message): Boolean {
            // Without an identifier there is no key
            return msg.data?.getString(constants.idName) != null
        }

        /**
         * The alias is the constant prefix followed by the 32 hex characters of the MD5 of source
         * and identifier joined. The prefix is what lets removeExpiredKeys recognise keys it may
         * delete. performKeyExchange and encryptPayload must call this with the same pair to meet
         * on one key.
         */
        fun buildKeyAlias(source: String, identifier: String): String {
            return "${constants.prefix}${HashUtil.md5Hex(source + identifier)}"
        }
    }

    /**
     * Keystore failures during this purge are not caught, so they propagate out of the
     * constructor.
     */
    init {
        // Always clean up old keys when starting.
        removeExpiredKeys()
    }

    /**
     * When true, encryptPayload deletes the key after each attempt, so every message would then
     * need a fresh exchange.
     */
    internal val deleteKeyAfterUse = false

    /**
     * Key pairs of exchanges this side started, keyed by handshake identifier. performKeyExchange
     * treats a present entry as a reply to complete and removes it once the key is stored.
     */
    internal val pendingKeyPairs = HashMap<String, KeyExchange>()

    /**
     * Returns null when the alias is absent, names a non-secret entry, or the keystore fails;
     * errors are logged rather than thrown.
     */
    fun loadSecretKey(alias: String): SecretKey? {
        return try {
            verbose("Getting key for $alias")
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val key = ks.getKey(alias, null)
            if (key is SecretKey) {
                key
            } else {
                null
            }
        } catch (e: Exception) {
            error("Failed to get key for $alias: ${e.message}")
            null
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the entry was removed.
     */
    fun deleteKey(alias: String) {
        try {
            verbose("Deleting key $alias")
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            ks.deleteEntry(alias)
        } catch (e: Exception) {
            error("Failed to delete key for $alias: ${e.message}")
        }
    }

    /**
     * Returns whether the message is ready to send. It returns true for system messages, false
     * when no identifier or key is found or the cipher throws. An explicit identifier argument
     * takes precedence over one already in the bundle.
     */
    fun encryptPayload(msg: Message, source: String, identifier: String? = null): Boolean {
        removeExpiredKeys()
        // System messages are left unencrypted.
        if (msg.isSystemMessage()) {
            return true
        }

        val id = identifier ?: msg.data.getString(constants.idName) ?: return false

        val keyAlias = buildKeyAlias(source, id)
        // A missing key returns false before the identifier is written, leaving the bundle
        // unchanged. The identifier written next lets the receiver rebuild the same alias.
        val secretKey = loadSecretKey(keyAlias) ?: return false

        // Remember to set identifier
        msg.data.putString(constants.idName, id)

        return try {
            verbose("Encrypting payload for $source")
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // A message with no payload skips encryption yet still returns true, carrying the
            // identifier but no IV.
            msg.data.getByteArray(constants.payloadName)?.let { payload ->
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                // No IV is passed to init, so the provider picks a fresh random one per call, and
                // it must travel with the message or the receiver cannot decrypt. Example: a
                // 20-byte payload is PKCS7-padded to 32 bytes of ciphertext.
                msg.data.putByteArray(constants.ivName, cipher.iv)
                msg.data.putByteArray(constants.payloadName, cipher.doFinal(payload))
            }
            verbose("Payload encrypted for $source")
            true
        } catch (e: Exception) {
            error("Failed to encrypt payload for $source: ${e.message}")
            false
        }.also {
            // Runs after success and failure alike.
            if (deleteKeyAfterUse) deleteKey(keyAlias)
        }
    }

    /**
     * An identifier with no pending key pair is a request from the other side: the first branch
     * answers it with a new key pair. A known one completes this side's own request and returns null.
     */
    fun performKeyExchange(source: String, msg: HandshakeMessage): HandshakeMessage? {
        return if (pendingKeyPairs[msg.identifier] == null) {
            // A fresh EC key pair on a 521-bit curve serves this reply only; its private half is
            // used once here and not kept.
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(521)
            val kp = kpg.generateKeyPair()
            val publicKeyEncoded = kp.public.encoded

            val publicKeyEncodedResponse = msg.publicKey
            val keyFactory = KeyFactory.getInstance("EC")
            val x509KeySpec = X509EncodedKeySpec(publicKeyEncodedResponse)
            // The peer's public key arrives X.509-encoded and is parsed before the agreement.
            val receivedPublicKey = keyFactory.generatePublic(x509KeySpec)

            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(kp.private)
            keyAgreement.doPhase(receivedPublicKey, true)

            val rawDerivedSecret = keyAgreement.generateSecret()

            // The digest takes the raw secret, then the peer's public key, then this side's own;
            // the second branch passes its keys in the same peer-then-own order.
            val hashedSecret = KeyExchange.deriveSharedDigest(
                rawDerivedSecret,
                receivedPublicKey.encoded,
                kp.public.encoded
            )

            val secretKey = SecretKeySpec(hashedSecret, 0, hashedSecret.size, "AES")
            // The key is stored under the alias encryptPayload rebuilds from the same source and
            // identifier. A failed store is only logged, so the reply is still returned.
            storeKey(buildKeyAlias(source, msg.identifier), secretKey)

            // The reply carries this side's public key and echoes the identifier so the requester
            // can find its pending pair.
            HandshakeMessage(publicKey = publicKeyEncoded, identifier = msg.identifier)
        } else pendingKeyPairs[msg.identifier]?.let { exchange ->

            val publicKeyEncodedResponse = msg.publicKey
            val keyFactory = KeyFactory.getInstance("EC")
            val x509KeySpec = X509EncodedKeySpec(publicKeyEncodedResponse)
            val receivedPublicKey = keyFactory.generatePublic(x509KeySpec)

            val keyAgreement = KeyAgreement.getInstance("ECDH")
            // Uses the private key kept in pendingKeyPairs since this side sent its request.
            keyAgreement.init(exchange.keyPair.private)
            keyAgreement.doPhase(receivedPublicKey, true)

            val rawDerivedSecret = keyAgreement.generateSecret()

            val hashedSecret = KeyExchange.deriveSharedDigest(
                rawDerivedSecret,
                receivedPublicKey.encoded,
                exchange.keyPair.public.encoded
            )

            val secretKey = SecretKeySpec(hashedSecret, 0, hashedSecret.size, "AES")
            storeKey(buildKeyAlias(source, msg.identifier), secretKey)

            // Removing the entry means a later handshake with this identifier is treated as a new
            // request.
            pendingKeyPairs.remove(msg.identifier)

            // Nothing is sent back; the exchange ends here.
            null
        }
    }

    fun storeKey(alias: String, key: SecretKeySpec) {
        verbose("Setting key for $alias")
        KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).build()
        // Errors are logged, not thrown, so a caller sees no sign that the key was not stored.
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val entry = KeyStore.SecretKeyEntry(key)
            // The entry permits only CBC with PKCS7 padding, matching the transformation
            // encryptPayload requests; the keystore refuses the key for other modes.
            val param = KeyProtection.Builder(
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            }.build()
            ks.setEntry(alias, entry, param)
        } catch (e: Exception) {
            error("Failed to set key for $alias: ${e.message}")
        }
    }

    /**
     * Deletes keys whose alias starts with the prefix and whose age exceeds sizeLimit, measured by
     * DurationSeconds.seconds from the keystore's creation date to now. Other aliases and entries
     * without a creation date are kept. Keystore errors here are not caught.
     */
    fun removeExpiredKeys() {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        Collections.list(ks.aliases()).filter { key ->
            KeyStore.getInstance("AndroidKeyStore").run {
                load(null)
                getCreationDate(key)?.let { date ->
                    key.startsWith(constants.prefix) && DurationSeconds.seconds(Duration.between(date.toInstant(), Instant.now())) > constants.sizeLimit
                } ?: false
            }
        }.forEach {
            verbose("$it has expired")
            deleteKey(it)
        }
    }
}

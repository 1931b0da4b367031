package app.messaging

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest

@Suppress("WeakerAccess", "unused")
internal class KeyExchange {

	val keyPair: KeyPair
	val publicKey: ByteArray

	init {
		val keyPairGenerator = KeyPairGenerator.getInstance("EC")
		keyPairGenerator.initialize(521)
		keyPair = keyPairGenerator.generateKeyPair()
		publicKey = keyPair.public.encoded
	}

	companion object {

		/**
		 * Derives key material from the private key and both public keys.
		 * To match for both participants the keys must be ordered by value before they're hashed into the derived key.
		 * This way the same key material can be derived based on both keys belonging together on both sides.
		 */
		fun deriveSharedDigest(privateKey: ByteArray, oPublicKey1: ByteArray, oPublicKey2: ByteArray): ByteArray {
			val publicKeys: List<ByteArray> =
				listOf(oPublicKey1, oPublicKey2).sortedWith { one, two -> compareWith(ByteArrayComparator.instance, one, two) }

			val digest = MessageDigest.getInstance("SHA-256")
			digest.update(privateKey)
			digest.update(publicKeys[0])
			digest.update(publicKeys[1])
			return digest.digest()
		}

		private fun <T> compareWith(comparator: Comparator<T>, o1: T, o2: T): Int {
			return comparator.compare(o1, o2)
		}
	}
}

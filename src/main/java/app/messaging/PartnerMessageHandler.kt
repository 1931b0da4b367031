/*
 * Receives Android Handler messages from other apps and identifies each sender by UID and by its
 * signing-certificate digests. Payloads of non-system messages are decrypted with a per-request
 * session key, then each message is dispatched by its code. System codes are handled here. Other
 * codes and errors go to the client delegate, with a callback that routes replies through
 * sendReply. The shared KeyStoreManager holds the session keys: handshakes feed it, decryptPayload
 * reads and may delete keys, and sendMessage and sendReply encrypt with it.
 */
package app.messaging

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import app.protocol.KeyStoreManager
import app.protocol.ProtocolConstants
import com.calderex.vt.sdk.partner.client.PartnerClient
import com.calderex.vt.sdk.shared.enums.MessageId
import com.calderex.vt.sdk.shared.enums.MessageId.Companion.from
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_ERROR
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_HANDSHAKE_REQUEST
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_HANDSHAKE_RESPONSE
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_LAUNCH
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_PING
import com.calderex.vt.sdk.shared.enums.MessageId.SYS_PONG
import messages.ErrorMessage
import messages.HandshakeMessage
import messages.LaunchMessage
import messages.PingMessage
import messages.PongMessage
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Handles passing of messages between the Partner and other applications.
 * Accepts a [PartnerClient] delegate which will be notified when messages arrive from apps.
 */
class PartnerMessageHandler constructor(context: Context, delegate: PartnerClient, looper: Looper) : Handler(looper) {

	private val context: Context = context
	private val client: MessageHandler = delegate
	/**
	 * Session key store shared by key exchange, decryption and reply encryption for every sender.
	 */
	internal val sessionStore: KeyStoreManager = KeyStoreManager()

	override fun handleMessage(originalMsg: Message) {
		val msg = Message.obtain(originalMsg)
		val sourcePackage = context.applicationContext.packageManager.getNameForUid(msg.sendingUid)
		// Raw payload; for non-system messages it is re-read after decryption below.
		var payload = msg.data.getByteArray(PAYLOAD_KEY)

		// Messages whose sending UID maps to no package name are dropped without dispatch.
		if (sourcePackage == null || sourcePackage.isEmpty()) {
			warn("Failed to get originating source package name for message #" + msg.what + ". Calling super handler instead.")
			return
		}

		if (payload == null || payload.isEmpty()) {
			warn("Packet payload was null or empty for message #" + msg.what + ". Calling super handler instead.")
			return
		}

		// SHA-256 digests of the sender's signing certificates, one per signer, handed to the
		// client with each dispatched message.
		val certificateBytes: Set<ByteArray> = ArrayList<ByteArray>().apply {
			val container: Array<Signature> = when {
				// API 33 and up need the PackageInfoFlags overload of getPackageInfo.
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						context.applicationContext.packageManager
							.getPackageInfo(
								sourcePackage,
								PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
							).signingInfo!!.apkContentsSigners
					} else {
						context.applicationContext.packageManager
							.getPackageInfo(
								sourcePackage,
								PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNATURES.toLong())
							).signatures!!
					}
				}

				// API 28 to 32 read the current signers from signingInfo.
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
					context.applicationContext.packageManager
						.getPackageInfo(
							sourcePackage,
							PackageManager.GET_SIGNING_CERTIFICATES
						).signingInfo!!.apkContentsSigners

				else -> {
					// Before API 28 only the deprecated signatures field exists.
					@Suppress("DEPRECATION")
					context.applicationContext.packageManager
						.getPackageInfo(
							sourcePackage,
							PackageManager.GET_SIGNATURES
						).signatures!!
				}
			}

			// Each certificate is digested on its own.
			for (certificate in container) {
				val md = MessageDigest.getInstance("SHA256")
				md.update(certificate.toByteArray())
				add(md.digest())
			}
		}.toSet()

		// Codes 100 to 199 are system messages and may arrive unencrypted; any other code needs a
		// stored key identifier for the sender.
		if (!msg.isSystemMessage() && !KeyStoreManager.hasKeyIdentifier(sourcePackage, msg)) {
			warn("Received message #" + msg.what + " from an unknown encryption source (" + sourcePackage + "}) and it wasn't a system message. Ignoring it.")
			return
		}

		// On success, decryptPayload overwrites the bundle's payload with plaintext.
		if (!msg.isSystemMessage() && !decryptPayload(sourcePackage, msg)) {
			warn("Failed to decrypt payload for message #" + msg.what + ". Ignoring it.")
			return
		}

		if (!msg.isSystemMessage()) {
			payload = msg.data.getByteArray(PAYLOAD_KEY)!!
		}

		// A payload that fails to deserialize is logged and the message dropped.
		try {
			when (msg.what) {
				// The reply goes back unencrypted, because sendReply encrypts only when the
				// request was not a system message; a null exchange result sends nothing.
				SYS_HANDSHAKE_REQUEST.value -> {
					val handshakeMessage = ProtoBuf.decodeFromByteArray(HandshakeMessage.serializer(), payload)
					val reply = sessionStore.performKeyExchange(sourcePackage, handshakeMessage)
					if (reply != null) {
						val replyMsg = Message.obtain(null, SYS_HANDSHAKE_RESPONSE.value)
						replyMsg.data = Bundle()
						replyMsg.data.putByteArray(PAYLOAD_KEY, ProtoBuf.encodeToByteArray(HandshakeMessage.serializer(), reply))
						sendReply(msg, replyMsg)
					} else {
						warn("Failed to handle handshake request from $sourcePackage. Ignoring it.")
					}
				}

				// Completes this side's key exchange, then notifies the client; any reply the
				// client attempts is only logged.
				SYS_HANDSHAKE_RESPONSE.value -> {
					val handshakeMessage = ProtoBuf.decodeFromByteArray(HandshakeMessage.serializer(), payload)
					sessionStore.performKeyExchange(sourcePackage, handshakeMessage)
					client.handleMessage(sourcePackage, certificateBytes, msg, from(msg.what), payload) {
						warn("Tried to reply to a handshake message. Ignoring that reply.")
					}
				}

				// Echoes the ping's random value and epoch and adds this side's current epoch
				// milliseconds.
				SYS_PING.value -> {
					val ping = ProtoBuf.decodeFromByteArray(PingMessage.Companion.serializer(), payload)
					verbose("Ping? [${ping.random}:${ping.epoch}]")
					val pong = PongMessage(ping.random, ping.epoch, Instant.now().toEpochMilli())
					val replyMsg = Message.obtain(null, SYS_PONG.value)
					replyMsg.data = Bundle()
					replyMsg.data.putByteArray(PAYLOAD_KEY, ProtoBuf.encodeToByteArray(PongMessage.Companion.serializer(), pong))
					sendReply(msg, replyMsg)
				}

				// Pongs are only logged.
				SYS_PONG.value -> {
					val pong = ProtoBuf.decodeFromByteArray(PongMessage.Companion.serializer(), payload)
					verbose("Ping? Pong! [${pong.random}:${pong.epochPing}:${pong.epochPong}]")
				}

				// Starts the named package's launcher activity in a new task, marked with an
				// app2app extra; a package with no launch intent is ignored.
				SYS_LAUNCH.value -> {
					val launchMessage = ProtoBuf.decodeFromByteArray(LaunchMessage.serializer(), payload)
					var intent = context.applicationContext.packageManager.getLaunchIntentForPackage(launchMessage.packageName)
					if (intent != null) {
						intent = intent.setPackage(null)
						intent = intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
						intent = intent.putExtra("app2app", true)
						context.applicationContext.startActivity(intent)
					}
				}

				// Errors go to the client, whose callback can send a reply.
				SYS_ERROR.value -> {
					val errorMessage = ProtoBuf.decodeFromByteArray(ErrorMessage.Companion.serializer(), payload)
					client.handleError(sourcePackage, certificateBytes, errorMessage.error) {
						sendReply(msg, it)
					}
				}

				else -> {
					verbose("Handle message #" + msg.what)
					// Every other code is an application message for the client; its replies go
					// through sendReply and are encrypted.
					client.handleMessage(sourcePackage, certificateBytes, msg, from(msg.what), payload) {
						sendReply(msg, it)
					}
				}

			}
		} catch (e: SerializationException) {
			error("An error occurred during deserialization: " + e.message)
		}
	}

	/**
	 * Decrypts the payload of the message in place with the session key of its source.
	 * Returns whether the message may be handled.
	 */
	private fun decryptPayload(source: String, msg: Message): Boolean {
		if (!KeyStoreManager.hasKeyIdentifier(source, msg)) {
			sessionStore.verbose("Cannot handle this message")
		}
		if (!KeyStoreManager.hasKeyIdentifier(source, msg)) {
			return false
		}

		// Expired keys are purged before the lookup below.
		sessionStore.removeExpiredKeys()
		// Reached only by a direct call, since handleMessage calls this just for non-system
		// messages.
		if (msg.isSystemMessage()) {
			return true
		}

		// The key alias combines the sender package and the request ID, so a message without an ID
		// cannot be decrypted.
		val requestId = msg.data.getString(ProtocolConstants.idName) ?: return false
		val keyIdentifier = KeyStoreManager.buildKeyAlias(source, requestId)
		val key = sessionStore.loadSecretKey(keyIdentifier)
		if (key == null) {
			sessionStore.error("Failed to get key for $keyIdentifier")
			return false
		}

		// AES-CBC with PKCS7 padding and the IV sent in the bundle; if the payload or the IV is
		// missing, nothing is decrypted, yet the result is still true.
		val decrypted = try {
			sessionStore.verbose("Decrypting payload from $source")
			val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
			val encryptedPayload = msg.data.getByteArray(ProtocolConstants.payloadName)
			val iv = msg.data.getByteArray(ProtocolConstants.ivName)
			if (encryptedPayload != null && iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
				msg.data.putByteArray(ProtocolConstants.payloadName, cipher.doFinal(encryptedPayload))
			}
			sessionStore.verbose("Payload decrypted from $source")
			true
		} catch (e: Exception) {
			sessionStore.error("Failed to decrypt payload from " + source + ": " + e.message)
			false
		}

		// When the store uses one-shot keys, the key is deleted whether or not decryption
		// succeeded.
		if (sessionStore.deleteKeyAfterUse) {
			sessionStore.deleteKey(keyIdentifier)
		}
		return decrypted
	}

	override fun toString(): String {
		return "MessageHandler"
	}

	/**
	 * Tags the message with the given request ID or a random UUID, then leaves encryption to the
	 * store and returns its result.
	 */
	fun sendMessage(msg: Message, destination: String, identifier: String? = null): Boolean {
		msg.data.putString(ProtocolConstants.idName, identifier ?: UUID.randomUUID().toString())
		return sessionStore.encryptPayload(msg, destination, identifier)
	}

	/**
	 * Sends replyMsg to the requester's reply messenger, carrying its request ID and encrypted
	 * when the request was not a system message.
	 */
	private fun sendReply(replyToMsg: Message, replyMsg: Message) {
		if (replyToMsg.replyTo == null) {
			error("Tried to reply to message #" + replyToMsg.what + " without that message having a reply messenger. Aborting.")
			return
		}

		// The client's messenger becomes the reply's replyTo, so the requester can answer back.
		if (client.messenger == null) {
			error("Tried to reply to message #" + replyToMsg.what + " without the delegate messenger. Aborting.")
			return
		}

		val targetPackage = context.applicationContext.packageManager.getNameForUid(replyToMsg.sendingUid)!!
		// Copies the request's ID unless the reply already has one; the same ID is passed to
		// encryption below.
		if (replyMsg.requestId == null && replyToMsg.requestId != null) {
			replyMsg.data.putString(ProtocolConstants.idName, replyToMsg.requestId)
		}

		if (!replyToMsg.isSystemMessage()) {
			sessionStore.encryptPayload(replyMsg, targetPackage, replyToMsg.requestId)
		}

		val recipientClient = client.messenger
		if (recipientClient != null)
			replyMsg.replyTo = recipientClient

		try {
			replyToMsg.replyTo.send(replyMsg)
		} catch (e: RemoteException) {
			// A dead or unreachable recipient only produces a warning.
			warn("Failed to send reply to message #" + replyToMsg.what + ": " + e.message)
		}
	}

	companion object {

		private val PAYLOAD_KEY = MessageId.PAYLOAD.toString()
		private val IV_KEY = MessageId.IV.toString()
	}

}

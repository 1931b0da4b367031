/*
 * Runs request/reply exchanges with a partner payment service in another app through Android
 * Messengers. Each public operation first runs a handshake that stores a fresh key pair in the
 * handler's session store, then encodes a protobuf payload, passes it through handler.sendMessage
 * and hands it to sendAndAwait. sendAndAwait reserves a slot in the packets map under the
 * handshake ID, binds to the service, sends, unbinds, and polls the slot until handleMessage fills
 * it. handleMessage runs on the handler thread and stores a reply under its requestId. Replies
 * from packages whose signatures don't match the environment's are dropped, except in LocalTest.
 */
package com.calderex.vt.sdk.partner.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import app.messaging.KeyExchange
import app.messaging.MessageHandler
import app.messaging.PartnerMessageHandler
import app.messaging.debug
import app.messaging.error
import app.messaging.requestId
import app.messaging.warn
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.calderex.vt.sdk.partner.generated.model.MerchantInfo
import com.calderex.vt.sdk.partner.generated.model.PurchaseRequest
import com.calderex.vt.sdk.partner.generated.model.PurchaseResult
import com.calderex.vt.sdk.partner.generated.model.RefundRequest
import com.calderex.vt.sdk.partner.generated.model.RefundResult
import com.calderex.vt.sdk.partner.generated.model.ReversalResult
import com.calderex.vt.sdk.shared.enums.InformationKey
import com.calderex.vt.sdk.shared.enums.MessageId
import com.calderex.vt.sdk.shared.exception.NexiError
import messages.ClientData
import messages.HandshakeMessage
import messages.InformationMessage
import messages.ModelMessage
import messages.ReversalMessage
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.serializer

class PartnerClient(
    private val environment: Environment,
    private val context: Context,
    private val locale: Locale?,
) : MessageHandler {
    private val applicationContext
        get() = context.applicationContext

    /**
     * There is one ServiceConnection per client, reused for every bind and unbind. Android matches
     * unbindService to bindService by this object, so it must stay the same instance.
     */
    private val connection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The messenger is published before isBound is set, so a sendAndAwait that sees
                // isBound true also finds serviceMessenger set.
                serviceMessenger = Messenger(service)
                isBound.set(true)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // A send tried after this finds serviceMessenger null, which leaves requestSent
                // false so no reply is awaited.
                serviceMessenger = null
                isBound.set(false)
            }
        }
    }

    /**
     * Set only by the connection callbacks; null means there is no live binding.
     */
    internal var serviceMessenger: Messenger? = null

    /**
     * This is created lazily from handler, so the first use of the reply messenger also starts the
     * handler thread.
     */
    private val replyMessenger by lazy { Messenger(handler) }

    /**
     * Messages sent to this Messenger are posted to the PartnerMessageHandler on the client's
     * handler thread, not the caller's thread.
     */
    override fun getMessenger(): Messenger = replyMessenger

    /**
     * Serializes the bind/send/unbind phase of sendAndAwait across concurrent calls on this
     * client. It is not held while a reply is awaited.
     */
    private val connectionLock = Mutex()
    /**
     * True from onServiceConnected until the reset after each send. sendAndAwait resets it itself,
     * because a client-side unbindService doesn't trigger onServiceDisconnected.
     */
    internal val isBound = AtomicBoolean(false)

    /**
     * Built once per client. Its Looper comes from a HandlerThread started here, so incoming
     * replies are handled on that thread. Its sessionStore holds the key pairs handshake
     * registers.
     */
    internal val handler by lazy {
        PartnerMessageHandler(
            applicationContext,
            this,
            getHandlerThread().getLooper(),
        )
    }

    /**
     * Guards packets, which handleMessage writes from the handler thread and sendAndAwait reads
     * and writes from coroutines.
     */
    private val packetsLock = ReentrantReadWriteLock()
    /**
     * A present key with a null value is a reserved slot awaiting a reply. Non-null bytes are a
     * received reply. A missing key means no call is waiting on that ID.
     */
    private val packets = mutableMapOf<String, ByteArray?>()

    /**
     * Java-serializes locale and Base64-encodes the bytes so the locale fits ClientData as a
     * string. Returns null when no locale was given.
     */
    private fun getLocaleSerialized(): String? {
        var localeBase64Encoded: String? = null
        locale?.let {
            val base64Serializer = Base64.getEncoder()
            ByteArrayOutputStream().use { byteArrayOutputStream ->
                ObjectOutputStream(byteArrayOutputStream).use { localeSerialized ->
                    localeSerialized.writeObject(locale)
                }

                // The bytes are read only after the ObjectOutputStream is closed, so its buffered
                // bytes have been flushed into byteArrayOutputStream first.
                localeBase64Encoded = base64Serializer.encodeToString(byteArrayOutputStream.toByteArray())
            }
        }

        return localeBase64Encoded
    }

    /**
     * Starts a new thread on each call; only the lazy handler calls it, so each client gets a
     * single thread.
     */
    private fun getHandlerThread(): HandlerThread {
        val handlerThread = HandlerThread("clientHandlerThread")
        handlerThread.start()

        return handlerThread
    }

    /**
     * Returns the identifier of the sent HandshakeMessage when the service answered. Returns null
     * when sendMessage fails or no reply arrives; callers treat null or empty as HandshakeFailed.
     */
    private suspend fun handshake(): String? {
        // Registers a fresh key pair under a new handshake ID.
        val handshakeId = UUID.randomUUID().toString()
        val keyExchange = KeyExchange()
        // The key pair is stored under handshakeId before the request goes out, so it is already
        // in the session store when any reply comes back.
        handler.sessionStore.pendingKeyPairs[handshakeId] = keyExchange
        val handshakeMessage = HandshakeMessage(keyExchange.publicKey, handshakeId)

        val request = Message.obtain(null, MessageId.SYS_HANDSHAKE_REQUEST.value)
        request.data = Bundle()
        request.data.putByteArray(
            MessageId.PAYLOAD.toString(),
            ProtoBuf.encodeToByteArray(
                handshakeMessage,
            ),
        )
        request.replyTo = messenger

        // sendMessage receives the handshake ID and reports false when it can't prepare the
        // message; nothing is sent then.
        val encryptedRequest = handler.sendMessage(request, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            return null
        }

        val handshakeRequestId = handshakeId ?: request.requestId ?: run {
            warn("No valid handshake ID. Aborting.")
            return null
        }

        // Only whether a reply arrived in time matters here; its bytes aren't inspected.
        val response = sendAndAwait(request, handshakeRequestId)

        return if (response != null) handshakeMessage.identifier else null
    }

    /**
     * Returns the raw reply bytes, or null if binding or sending failed or no reply came within
     * 180 seconds. handshakeId is the slot key, so it must equal the requestId that handleMessage
     * sees on the reply.
     */
    private suspend fun sendAndAwait(
        message: Message,
        handshakeId: String,
    ): ByteArray? {
        // Every call takes the lock before binding, so only one call binds and unbinds at a time.
        while (!this.connectionLock.tryLock()) {
            // tryLock is polled every 100 ms instead of suspending in lock(). A caller cancelled
            // during delay leaves without holding the lock, and the finally below is never
            // reached.
            withContext(Dispatchers.IO) {
                delay(100)
            }
        }

        var requestSent = false
        try {
            // Waits while another call still owns a slot with the same ID, since storing null
            // below would wipe that call's reply. This wait runs while connectionLock is held.
            while (packetsLock.read { this.packets.keys.contains(handshakeId) }) {
                withContext(Dispatchers.IO) {
                    delay(100)
                }
            }

            debug("No existing packets found with ID $handshakeId. Proceeding to send the message.")
            // The null value reserves the slot; the reply loop below treats null as not yet
            // answered.
            packetsLock.write { packets[handshakeId] = null }

            val connectionIntent = Intent()
            connectionIntent.component =
                ComponentName(
                    environment.servicePackageName,
                    "com.calderex.vt.sdk.partner.service.PartnerService",
                )

            // A false result means the bind request failed, and the connection wait below is
            // skipped.
            var bound =
                applicationContext.bindService(
                    connectionIntent,
                    connection,
                    Context.BIND_AUTO_CREATE,
                )

            val bindingStart = Instant.now()
            // Polls every 100 ms for onServiceConnected. toSeconds truncates, so at 4.9 s it is
            // still polling and at 5.0 s it stops.
            while (bound && !isBound.get() && Duration.between(bindingStart, Instant.now()).toSeconds() < 5) {
                withContext(Dispatchers.IO) {
                    delay(100)
                }
            }

            if (isBound.get()) {
                try {
                    serviceMessenger?.send(message)
                    // requestSent is true only if a messenger existed. If send throws
                    // RemoteException, this line is skipped and requestSent stays false.
                    requestSent = serviceMessenger != null
                    debug("Sent packet with ID ${message.requestId} to service.")
                } catch (_: RemoteException) {
                    error("Failed to send packet to service. It's dead.")
                }

                try {
                    // The service is unbound right after sending, so it is held only for delivery;
                    // the reply comes back through the replyTo messenger.
                    applicationContext.unbindService(connection)
                } catch (e: Exception) {
                    error("Failed to unbind the service: ${e.message}")
                }

                // Reset by hand so the next call waits for a fresh onServiceConnected instead of
                // seeing a stale true.
                isBound.set(false)
            } else {
                // A bind that succeeded but didn't connect within 5 s is still unbound, so the
                // connection isn't left registered.
                if (bound) {
                    try {
                        applicationContext.unbindService(connection)
                    } catch (e: Exception) {
                        error("Failed to unbind the service: ${e.message}")
                    }
                }
                error("Failed to bind to the service. Is it running? Aborting send.")
            }
        } finally {
            // The lock is released here, before the long reply wait, so the next caller can bind while
            // this one is still polling; also when this call is cancelled or throws while binding.
            connectionLock.unlock()
        }

        val packetStart = Instant.now()
        var response: ByteArray? = null
        // Skipped entirely when nothing was sent, leaving response null. Otherwise polls every 100
        // ms for up to 180 s and stops at the first non-null value in the slot.
        while (requestSent && Duration.between(packetStart, Instant.now()).toSeconds() < 180) {
            response = packetsLock.read { packets[handshakeId] }
            if (response == null) {
                withContext(Dispatchers.IO) {
                    delay(100)
                }
            } else {
                debug("Received response for packet with ID ${message.requestId} (${response.size} bytes).")

                break
            }
        }

        // The slot is removed on every path that reaches here, including timeouts, so a later call
        // with the same ID passes the wait at the top.
        packetsLock.write {
            debug("Removing packet with ID $handshakeId from the packets map.")
            packets.remove(handshakeId)
        }

        return response
    }

    /**
     * Encodes packet with the protobuf serializer for T, passes it through handler.sendMessage,
     * and awaits the reply. Being inline and reified lets serializer<T>() resolve at each call
     * site.
     */
    private suspend inline fun <reified T : Any> send(
        id: MessageId,
        packet: T,
        handshakeId: String?,
        responseId: MessageId,
    ): ByteArray? {
        val command: Message = Message.obtain(null, id.value)
        command.data = Bundle()
        command.data.putByteArray(
            MessageId.PAYLOAD.toString(),
            ProtoBuf.encodeToByteArray(serializer<T>(), packet),
        )
        command.replyTo = messenger

        val encryptedRequest = handler.sendMessage(command, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            return null
        }

        // If handshakeId is null, the requestId that sendMessage put on the command is used as the
        // slot key.
        val handshakeRequestId = handshakeId ?: command.requestId ?: run {
            warn("No valid handshake ID. Aborting.")
            return null
        }

        // Null here means binding, sending or the reply wait failed.
        return sendAndAwait(command, handshakeRequestId)
    }

    /**
     * Only logs the error; reply is never called, so nothing goes back to the sender.
     */
    override fun handleError(
        sourcePackageName: String,
        sourcePackageSignatures: Set<ByteArray>,
        error: NexiError,
        reply: (Message) -> Unit,
    ) {
        error("Error: $error")
    }

    override fun handleMessage(
        sourcePackageName: String,
        sourcePackageSignatures: Set<ByteArray>,
        msg: Message,
        id: MessageId,
        bytes: ByteArray,
        reply: (Message) -> Unit,
    ) {
        // After the signature check, this method only stores the bytes; the waiting sendAndAwait
        // picks them up from packets.
        val clientSignature = environment.signature()
        var validSignature = false
        // validSignature becomes true once any signature matches, and later mismatches don't reset
        // it. For example, with signatures {A, B} and client signature B, A is skipped and B sets
        // it true. An empty set leaves it false.
        for (packageSignature in sourcePackageSignatures) {
            if (!validSignature && !packageSignature.contentEquals(clientSignature)) {
                continue
            }
            validSignature = true
        }

        // Only LocalTest accepts packets with no matching signature.
        if (!validSignature && environment != Environment.LocalTest) {
            warn("Ignoring packet from $sourcePackageName. Signature didn't match anything.")

            return
        }

        packetsLock.write {
            if (msg.requestId != null) {
                debug("Storing packet with handshake ID ${msg.requestId} for later retrieval.")
                // Stored under requestId's string form, which must match the slot key sendAndAwait
                // polls. A packet is stored even when no slot is waiting for it.
                packets[msg.requestId.toString()] = bytes
            } else {
                warn("Received packet with no handshake ID. Not going to store it.")
            }
        }
    }

    /**
     * Returns the requested keys mapped to the service's values, with MerchantInformation
     * converted to MerchantInfo, or null if the reply had no modelJson. Throws HandshakeFailed,
     * NoResponse, or the error carried in the reply.
     */
    @OptIn(ExperimentalSerializationApi::class)
    suspend fun information(keys: Array<InformationKey>): Map<InformationKey, Any>? {
        // Each call runs a new handshake, so each request gets its own ID and key pair.
        val handshakeId = handshake()
        if (handshakeId.isNullOrEmpty()) {
            throw NexiError.HandshakeFailed
        }

        val clientData =
            ClientData(
                getLocaleSerialized(),
            )
        val command = InformationMessage(clientData, keys)

        val id = MessageId.INFORMATION
        val msg: Message = Message.obtain(null, id.value)
        msg.data = Bundle()
        msg.data.putByteArray(
            MessageId.PAYLOAD.toString(),
            ProtoBuf.encodeToByteArray(
                command,
            ),
        )
        msg.replyTo = messenger

        val encryptedRequest = handler.sendMessage(msg, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            throw NexiError.NoResponse
        }

        // handshakeId is the slot key here too, so the reply to this request must carry it as its
        // requestId.
        val response = sendAndAwait(msg, handshakeId)

        response ?: throw NexiError.NoResponse
        // Every operation's reply decodes as ModelMessage, whether the request was an
        // InformationMessage, a ModelMessage or a ReversalMessage.
        val messageResponse = ProtoBuf.decodeFromByteArray<ModelMessage>(response)

        // An error set by the service is thrown as-is, before modelJson is read.
        messageResponse.error?.let { throw it }

        val modelJson = messageResponse.modelJson
        // Unknown JSON properties are ignored. Values are typed as Any, so Jackson returns nested
        // JSON objects as maps.
        val informationResponse = modelJson?.let {
            ObjectMapper().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false,
            ).readerFor(PartnerClientInformationLambda18InlinedModelFromJson1())
                .readValue<MutableMap<InformationKey, Any>>(it)
        }

        informationResponse?.let { responseMap ->
            val merchantFieldKey = InformationKey.MerchantInformation
            val merchantField = responseMap[merchantFieldKey]
            merchantField?.let {
                // The entry is a generic map here. It is written back to JSON and read again as
                // MerchantInfo, which replaces the map in responseMap. A value that isn't a Map
                // makes this cast throw.
                val merchantInformation = merchantField as Map<*, *>
                val serializedMerchantInformation = ObjectMapper().registerKotlinModule().writeValueAsString(merchantInformation)

                serializedMerchantInformation?.let {
                    val decodedMerchantInformation = ObjectMapper().configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false,
                    ).readerFor(PartnerClientInformationLambda18Lambda17Lambda16InlinedModelFromJson1())
                        .readValue<MerchantInfo>(serializedMerchantInformation)

                    decodedMerchantInformation?.let { merchantInfo ->
                        responseMap[merchantFieldKey] = merchantInfo
                    }
                }
            }
        }

        return informationResponse
    }

    /**
     * Sends the request as Jackson JSON inside a ModelMessage and decodes the reply's modelJson as
     * PurchaseResult. Unlike information and reversal, a failed sendMessage or missing reply
     * returns null instead of throwing. HandshakeFailed and a service error still throw.
     */
    suspend fun purchase(request: PurchaseRequest): PurchaseResult? {
        val handshakeId = handshake()
        if (handshakeId.isNullOrEmpty()) {
            throw NexiError.HandshakeFailed
        }

        val clientData =
            ClientData(
                getLocaleSerialized(),
            )

        // registerKotlinModule lets Jackson serialize Kotlin classes such as the request model.
        val requestSerialized = ObjectMapper().registerKotlinModule().writeValueAsString(request)
        val command = ModelMessage(clientData, requestSerialized)

        val id = MessageId.PURCHASE
        val msg: Message = Message.obtain(null, id.value)
        msg.data = Bundle()
        msg.data.putByteArray(MessageId.PAYLOAD.toString(), ProtoBuf.encodeToByteArray(command))
        msg.replyTo = messenger

        val encryptedRequest = handler.sendMessage(msg, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            return null
        }

        val response = sendAndAwait(msg, handshakeId) ?: return null

        val messageResponse =
            ProtoBuf.decodeFromByteArray<ModelMessage>(response)

        messageResponse.error?.let { throw it }

        val modelJson = messageResponse.modelJson ?: return null

        return ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readerFor(PartnerClientPurchaseLambda10InlinedModelFromJson1())
            .readValue<PurchaseResult>(modelJson)
    }

    /**
     * Follows the same flow and failure handling as purchase, with REFUND as the message ID and
     * RefundResult as the decoded type.
     */
    suspend fun refund(request: RefundRequest): RefundResult? {
        val handshakeId = handshake()
        if (handshakeId.isNullOrEmpty()) {
            throw NexiError.HandshakeFailed
        }

        val clientData = ClientData(getLocaleSerialized())

        val requestSerialized = ObjectMapper().registerKotlinModule().writeValueAsString(request)
        val command = ModelMessage(clientData, requestSerialized)

        val id = MessageId.REFUND
        val msg: Message = Message.obtain(null, id.value)
        msg.data = Bundle()
        msg.data.putByteArray(MessageId.PAYLOAD.toString(), ProtoBuf.encodeToByteArray(command))
        msg.replyTo = messenger

        val encryptedRequest = handler.sendMessage(msg, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            return null
        }

        val response = sendAndAwait(msg, handshakeId) ?: return null

        val messageResponse =
            ProtoBuf.decodeFromByteArray<ModelMessage>(response)

        messageResponse.error?.let { throw it }

        val modelJson = messageResponse.modelJson ?: return null

        return ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readerFor(PartnerClientRefundLambda12InlinedModelFromJson1())
            .readValue<RefundResult>(modelJson)
    }

    /**
     * Identifies the transaction to reverse only by its UUID string. Throws NoResponse when
     * sendMessage fails or no reply arrives, as information does, and returns null when the reply
     * has no modelJson.
     */
    suspend fun reversal(uuid: UUID): ReversalResult? {
        val handshakeId = handshake()
        if (handshakeId.isNullOrEmpty()) {
            throw NexiError.HandshakeFailed
        }

        val clientData = ClientData(getLocaleSerialized())

        val command = ReversalMessage(clientData, uuid.toString())
        val id = MessageId.REVERSAL

        val msg: Message = Message.obtain(null, id.value)
        msg.data = Bundle()
        msg.data.putByteArray(MessageId.PAYLOAD.toString(), ProtoBuf.encodeToByteArray(command))
        msg.replyTo = messenger

        val encryptedRequest = handler.sendMessage(msg, environment.servicePackageName, handshakeId)
        if (!encryptedRequest) {
            warn("Failed to encrypt message. Not going to send it.")
            throw NexiError.NoResponse
        }

        val response = sendAndAwait(msg, handshakeId)

        response ?: throw NexiError.NoResponse

        val messageResponse =
            ProtoBuf.decodeFromByteArray<ModelMessage>(response)

        messageResponse.error?.let { throw it }

        val modelJson = messageResponse.modelJson

        return modelJson?.let {
            ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readerFor(PartnerClientReversalInlinedModelFromJson1())
                .readValue<ReversalResult>(it)
        }
    }
}

package io.renbeza.client.meta.dispatch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.RENBEZA_PACKAGE
import io.renbeza.client.RENBEZA_SERVICE_ACTION
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.bundle.ActionPayloads
import io.renbeza.client.meta.bundle.CapabilitiesBundleCodec
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.keys.Preferences.RequestInfo
import io.renbeza.client.meta.keys.ResponseData.ResultKeys
import io.renbeza.client.meta.message.MessageFactory
import io.renbeza.client.meta.protocol.CloseReason
import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.Dispatcher
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.MessengerRegistry
import io.renbeza.client.meta.protocol.Reception
import io.renbeza.client.meta.protocol.Sequence
import java.util.concurrent.ConcurrentHashMap
import io.renbeza.client.meta.impl.TransactionImpl
import io.renbeza.client.meta.impl.TransactionResult
import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.request.ReceiptBundleCodec
import io.renbeza.client.meta.request.ReceiptTemplateResolver
import io.renbeza.client.meta.keys.MessageIds
import io.renbeza.client.meta.protocol.put

/**
 * The link to the Renbeza app [target]: binds to its service (action [RENBEZA_SERVICE_ACTION] in
 * its package) and exchanges envelopes with it through Messengers. A request goes out as a
 * request message (code 1 of the action's variant) whose result chunk carries the action's id,
 * the request identity, options and arguments; the app answers with the request's sequence
 * negated, with events and a completion (code 3) that carries the result or the failure.
 */
class RemoteLink(private val client: Client2, chooseTarget: () -> RenbezaTargetApp?) : CapabilitiesHolder.Transport, RequestQueue.Sender {

    /** The Renbeza app this link binds to, chosen on first use. */
    val target: RenbezaTargetApp? by lazy(chooseTarget)

    private val context: Context = client.options.application

    private val handler = Handler(Looper.getMainLooper())

    private val dispatcher = Dispatcher(handler)

    private val registry = MessengerRegistry(dispatcher)

    private val codec = MessageFactory.create(name = Entity.POS.name, options = CodecOptions(client.log))

    private val replies = Messenger(Handler(Looper.getMainLooper()) { receive(it); true })

    private val payloads = HashMap<Int, ActionPayloads<Action<*>>>()

    private val waiting = ArrayList<(Messenger?) -> Unit>()

    /** The receipt layouts, resolved once for each template key. */
    private val receipts by lazy { ReceiptTemplateResolver(client.log) }

    /** The sequence each request in flight was sent in, by request id. */
    private val sequences = ConcurrentHashMap<String, Sequence>()

    @Volatile
    private var service: Messenger? = null

    private var connection: ServiceConnection? = null

    /** The service of the target app, or null when the app is not installed or has none. */
    val component: ComponentName? by lazy {
        target?.let { context.packageManager.queryIntentServices(Intent(RENBEZA_SERVICE_ACTION).setPackage(it.packageName), 0).firstOrNull() }
            ?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
    }

    override val connected: Boolean get() = service != null

    /** Asks the app for its capabilities; neither arrives (both null) when the app can't be bound. */
    override fun connect(client: Client2, reason: String, callback: (Capabilities2?, Failure?) -> Unit) {
        withService { messenger ->
            if (messenger == null) return@withService callback(null, null)
            val id = MessageEnvelopes.create(Entity.POS.name, client.configManager.findState(GetCapabilities::class.java, false)!!.id, null)
            val payload = PersistableBundle().apply { put(RequestInfo.DEFAULT_CONFIG_KEY, payloadsOf(ConfigRequestManager.VARIANT).toBundle(id)) }
            send(messenger, MessageId2(KeyRegistry.requestId().code, ConfigRequestManager.VARIANT), payload, CAPABILITIES_TIMEOUT) { reply, error ->
                val failure = error?.let { ClientFailure.fromReason(it, id) } ?: failureOf(reply!!)
                callback(if (failure == null) CapabilitiesBundleCodec.fromBundle(reply!!.result, target!!) else null, failure)
                false
            }
        }
    }

    override fun disconnect(caller: String, reason: String) {
        connection?.let { context.unbindService(it) }
        connection = null
        service = null
        registry.failAll(CloseReason("$caller: $reason"))
    }

    override fun send(request: ManagedRequest, callback: ActionCallback): Boolean {
        if (component == null) return false
        val info = request.info
        @Suppress("UNCHECKED_CAST")
        val invocation = info as ActionInvocation<Action<*>>
        val variant = request.manager.priority
        val payloads = payloadsOf(variant)
        val identity = request.requestId
        val payload = payloads.toPayload(info.messageId!!, identity, request.options, invocation, null, codec.protocol)
        withService { messenger ->
            if (messenger == null) return@withService callback.onMessage(codec.newRequest(info.messageId!!, emptyMap()), ClientFailure(code = 480, detailedCode = 69, message = "!bound: $target"))
            sequences[request.id] = send(messenger, MessageId2(KeyRegistry.requestId().code, variant), payload, info.descriptor.timeout ?: 0L) { reply, error ->
                if (reply == null) {
                    sequences.remove(request.id)
                    callback.onMessage(codec.newRequest(MessageId2(KeyRegistry.requestId().code, variant), emptyMap()), ClientFailure.fromReason(error!!, identity, request.requestCode))
                    return@send false
                }
                // a failure keeps the result it came with, such as a declined transaction
                val failure = failureOf(reply)
                val result = runCatching { payloads.handle(reply.id, identity, request.action, reply.getBundle(ResultKeys.RESULT_KEY), null, reply.posData, reply.protocol) }
                    .onFailure { if (failure == null) throw it }.getOrNull()
                if (failure != null && result !is PersistableBundle) failure.value = result
                // a transaction's receipt is rendered from the receipt data that came with it
                ((result as? TransactionResult)?.transaction as? TransactionImpl)?.let { transaction ->
                    (reply as? ResponseData)?.receipt?.let { transaction.receipt = ReceiptBundleCodec.receipt(it, result, receipts) }
                }
                callback.onMessage(reply, failure ?: result)
                // events go on until the completion or a failure
                (reply.id.code != KeyRegistry.completionId().code && !reply.error).also { if (!it) sequences.remove(request.id) }
            }
        }
        return true
    }

    override fun answer(request: ManagedRequest, event: Envelope, answer: Any?, failure: ClientFailure?) {
        val messenger = event.remote ?: return
        val payloads = payloadsOf(request.manager.priority)
        @Suppress("UNCHECKED_CAST")
        val payload = payloads.toPayload(event.id, request.requestId, null, request.info as ActionInvocation<Action<*>>, answer, codec.protocol)
        val data = mapOf(ResultKeys.RESULT_KEY to payload) + listOfNotNull(payloads.toBundle(failure, codec.protocol)?.let { ResultKeys.FAILURE_KEY to it })
        handler.post {
            try {
                messenger.send(codec.toMessage(codec.newReply(event, data), replies))
            } catch (e: Exception) {
                client.log.log(5, e, "Answer not sent: %s", event)
            }
        }
    }

    /** Sends the abort message (code 4 of the request's variant) in the request's sequence, with its identity and failure. */
    override fun abort(request: ManagedRequest, failure: ClientFailure?) {
        val messenger = service ?: return
        val sequence = sequences.remove(request.id) ?: return
        val payloads = payloadsOf(request.manager.priority)
        val data = mapOf(ResultKeys.RESULT_KEY to PersistableBundle().apply { put(RequestInfo.DEFAULT_CONFIG_KEY, payloads.toBundle(request.requestId)) }) +
            listOfNotNull(payloads.toBundle(failure, codec.protocol)?.let { ResultKeys.FAILURE_KEY to it })
        val abort = codec.toMessage(codec.newRequest(MessageId2(MessageIds.QUATERNARY_ID.code, request.manager.priority), data), replies).apply { arg2 = sequence.number }
        handler.post { runCatching { messenger.send(abort) } }
    }

    /** The failure a [reply] carries, if any. */
    private fun failureOf(reply: Envelope): ClientFailure? =
        payloadsOf(reply.id.variant).fromBundle(null, reply.id, reply.getBundle(ResultKeys.FAILURE_KEY), reply.protocol)

    @Synchronized
    private fun payloadsOf(variant: Int): ActionPayloads<Action<*>> = payloads.getOrPut(variant) { ActionPayloads(client, variant, target ?: RenbezaTargetApp(RENBEZA_PACKAGE)) }

    /**
     * Sends a message [id] with [payload] to [messenger]; [onReply] gets each reply, or the error
     * that ended the wait, and answers whether more replies are awaited.
     */
    private fun send(messenger: Messenger, id: MessageId2, payload: PersistableBundle, timeout: Long, onReply: (Envelope?, Throwable?) -> Boolean): Sequence {
        val envelope = codec.newRequest(id, mapOf(ResultKeys.RESULT_KEY to payload))
        val reception = object : Reception {
            override fun invoke(dispatcher: Dispatcher, message: Envelope?, error: Throwable?) {
                if (onReply(message, error) && message != null) registry.store(message.remote, message.sequence.withFlag(false), this, null, null)
            }
        }
        handler.post {
            if (timeout > 0) registry.scheduleTimeout(messenger, envelope, timeout, reception) else registry.store(messenger, envelope.sequence, reception, null, null)
            try {
                messenger.send(codec.toMessage(envelope, replies))
            } catch (e: Exception) {
                registry.isPending(messenger, envelope.sequence)
                reception(dispatcher, null, e)
            }
        }
        return envelope.sequence
    }

    private fun receive(message: Message) {
        val envelope = codec.fromMessage(message)
        val reception = registry.takeMessage(envelope).value
        if (reception != null) reception(dispatcher, envelope, null)
        else client.log.log(5, "Unexpected reply: %s", envelope)
    }

    /** Runs [block] with the app's messenger once bound, or with null when it can't be bound. */
    private fun withService(block: (Messenger?) -> Unit) {
        service?.let { return block(it) }
        val component = component ?: return block(null)
        val ready: Messenger? = synchronized(waiting) {
            service?.let { return@synchronized it }
            waiting += block
            if (connection != null) return
            connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder) = bound(Messenger(binder))
                override fun onServiceDisconnected(name: ComponentName?) {
                    service = null
                    registry.failAll(CloseReason("disconnected: $name"))
                }
            }
            if (context.bindService(Intent(RENBEZA_SERVICE_ACTION).setComponent(component), connection!!, Context.BIND_AUTO_CREATE)) return
            connection = null
            null
        }
        ready?.let { return block(it) }
        bound(null)
    }

    private fun bound(messenger: Messenger?) {
        service = messenger
        val blocks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
        blocks.forEach { it(messenger) }
    }

    companion object {
        private const val CAPABILITIES_TIMEOUT = 35000L
    }
}

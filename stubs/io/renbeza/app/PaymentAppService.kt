/*
 * Stand-in for the Renbeza payment app, which can't be had: the other end of the SDK's RemoteLink.
 * An Android Service whose Messenger decodes the SDK's envelopes with the project's own codec
 * (MessageFactory, the request identity in the result chunk) and answers from the state it keeps in
 * memory: the account a run sets up, whether it is logged in, the stores of the account and the
 * configured store and terminal. It answers a capabilities request with the capabilities computed
 * from that state (CapabilitiesBundleCodec): readiness, privileges, store, terminal, supported
 * actions, schemes, currencies and locales; a launch with true (noting the screen asked for),
 * a store request with the configured store, and a
 * release un-configures it and answers with the capabilities; any other request fails as
 * unsupported. Each answer is
 * a completion message (code 3) with the request's sequence negated and replyTo set to its own
 * Messenger.
 * A run installs it as package io.renbeza with this service for RENBEZA_SERVICE_ACTION and binds
 * its binder for ComponentName("io.renbeza", PaymentAppService::class.java.name).
 */
package io.renbeza.app

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.RENBEZA_PACKAGE
import io.renbeza.client.Tier
import io.renbeza.client.Action
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.meta.bundle.ActionPayloads
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.bundle.CapabilitiesBundleCodec
import io.renbeza.client.meta.bundle.FailureBundleCodec
import io.renbeza.client.meta.dispatch.Capabilities2
import io.renbeza.client.meta.dispatch.Client2
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.SdkVersion
import io.renbeza.client.meta.impl.AcquirerTerminalImpl
import io.renbeza.client.meta.impl.AidRecord
import io.renbeza.client.meta.impl.ConfigState
import io.renbeza.client.meta.impl.StoreImpl
import io.renbeza.client.meta.impl.TerminalImpl
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.keys.Preferences.RequestInfo
import io.renbeza.client.meta.keys.ResponseData.ResultKeys
import io.renbeza.client.meta.logging2.GlobalLog
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.message.MessageFactory
import io.renbeza.client.meta.protocol.BundleKey
import io.renbeza.client.meta.protocol.Codes
import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import java.util.Locale
import java.util.TimeZone

class PaymentAppService : Service() {

    /** The account of a run: who may log in, with which privileges, and its stores. */
    class Account(val username: String, val password: String, val privileges: Set<Privileges>, val stores: List<StoreImpl>)

    var account: Account? = null

    var loggedIn: Boolean = false

    /** The configured store and partner terminal id, once configured. */
    var store: StoreImpl? = null
    var terminalId: String? = null

    /** The screen the last launch asked for, or null for the app's own start. */
    var launched: String? = null

    private val log: Log2 = GlobalLog.log

    private val codec = MessageFactory.create(name = "renbeza", options = CodecOptions(log))

    private val failures = object : FailureBundleCodec {
        override val client: Client2 get() = ClientRegistry.requireCurrentClient()
        override val log: Log2 get() = this@PaymentAppService.log
    }

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { receive(it); true })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /** The capabilities of this app in its current state. */
    fun capabilities(): Capabilities2 {
        val store = store.takeIf { loggedIn }
        val actions = CONFIG_ACTIONS.associateWith { ClientCompatibility.FULL }
        return Capabilities2(
            client = CapabilitiesBundleCodec.RemoteApp(RENBEZA_PACKAGE, "Renbeza", VERSION, VERSION),
            version = SdkVersion.parse(VERSION),
            protocol = 1,
            authenticated = loggedIn,
            locked = false,
            gateway = store?.let { terminal(it, terminalId ?: "${it.acquirerStoreId}-1") },
            flags = 0x1FF,
            privileges = if (loggedIn) account?.privileges.orEmpty() else setOf(Privileges.LOGIN, Privileges.CONFIG),
            defaultScheme = SCHEMES.first(),
            schemes = SCHEMES,
            locales = setOf(Locale.ENGLISH, Locale("da", "DK")),
            compatibilityMap = actions,
        )
    }

    private fun terminal(store: StoreImpl, terminalId: String): TerminalImpl {
        val aids = mapOf(AidRecord("A0000000031010", "Visa", "1") to ClientCompatibility.FULL, AidRecord("A0000000041010", "Mastercard", "2") to ClientCompatibility.FULL)
        val acquirer = AcquirerTerminalImpl(PaymentProcessors.NETS, terminalId, terminalId, terminalId, store.acquirerStoreId, true, aids)
        return TerminalImpl(Protocol(1, ResultKeys.FORMAT), terminalId, true, terminalId, store, listOf(store.country.currency()), listOf(acquirer), shouldBeUpdated = ConfigState.UP_TO_DATE)
    }

    private fun receive(message: Message) {
        val request = codec.fromMessage(message)
        val identity = request.getTypedValue(ResultKeys.RESULT_KEY, RequestInfo.DEFAULT_CONFIG_KEY)
        val action = request.requestId?.messageId
        val answer: Map<BundleKey<PersistableBundle>, PersistableBundle> = when (action?.code) {
            CAPABILITIES -> mapOf(ResultKeys.RESULT_KEY to CapabilitiesBundleCodec.toBundle(capabilities()))
            GET_STORE -> store.takeIf { loggedIn }?.let { mapOf(ResultKeys.RESULT_KEY to CapabilitiesBundleCodec.storeBundle(it)) } ?: failure(request, 2950, "!configured")
            LAUNCH -> {
                launched = request.result.getPersistableBundle(ActionPayloads.ARGUMENTS)?.getString("1")
                mapOf(ResultKeys.RESULT_KEY to PersistableBundle().apply { putBoolean(ActionPayloads.VALUE, true) })
            }
            RELEASE -> {
                store = null
                terminalId = null
                mapOf(ResultKeys.RESULT_KEY to CapabilitiesBundleCodec.toBundle(capabilities()))
            }
            else -> failure(request, 5011, "unsupported: $action")
        }
        answer[ResultKeys.RESULT_KEY]?.putPersistableBundle(RequestInfo.DEFAULT_CONFIG_KEY.key, identity)
        reply(request, MessageId2(KeyRegistry.completionId().code, request.id.variant), answer)
    }

    private fun failure(request: Envelope, detailedCode: Int, message: String) =
        mapOf(ResultKeys.FAILURE_KEY to failures.toBundle(ClientFailure(requestIdentity = request.requestId, code = 470, detailedCode = detailedCode, origin = Tier.REMOTE, message = message), request.protocol)!!)

    private fun reply(request: Envelope, id: MessageId2, data: Map<BundleKey<PersistableBundle>, PersistableBundle>) {
        val message = codec.toMessage(codec.newReply(request, data), messenger).apply { what = Codes.toCode(id) }
        request.remote?.send(message)
    }

    companion object {
        const val VERSION = "4.2.0"

        /** The config action codes this app answers, as the SDK numbers them. */
        private const val CAPABILITIES = 100
        private const val LAUNCH = 150
        private const val GET_STORE = 160
        private const val RELEASE = 200

        private val CONFIG_ACTIONS: List<Class<out Action<*>>> = listOf(GetCapabilities::class.java, LaunchRenbeza::class.java, GetStore::class.java, ReleaseRenbeza::class.java)

        private val SCHEMES = linkedSetOf(Scheme.of(1, "Visa"), Scheme.of(2, "Mastercard"))

        /** A store of an account, in Denmark. */
        @JvmStatic
        fun store(id: Long, name: String, acquirerStoreId: String): StoreImpl =
            StoreImpl(id, name, null, "Vestergade $id", "Aarhus", "8000", Country.of("DK"), null, null, emptySet(), acquirerStoreId, TimeZone.getTimeZone("Europe/Copenhagen"))
    }
}

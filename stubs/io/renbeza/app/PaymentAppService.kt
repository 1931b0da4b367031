/*
 * Stand-in for the Renbeza payment app, which can't be had: the other end of the SDK's RemoteLink.
 * An Android Service whose Messenger decodes the SDK's envelopes with the project's own codec
 * (MessageFactory, the request identity in the result chunk) and answers from the state it keeps in
 * memory: the account a run sets up, whether it is logged in, the stores of the account and the
 * configured store and terminal. Capabilities are computed from that state (CapabilitiesBundleCodec).
 * A login asks the client for credentials (event 2100) with its own RSA key, decrypts the password
 * and checks it against the account; a wrong one is asked again as INVALID_CREDENTIALS. A login that
 * is not forced, at either place, answers false while logged in. A configure
 * offers the account's stores (event 2200) and configures the one answered. Its own screens are
 * played by what a run sets: screenLogin for a login there, screenStore for a configuration there.
 * Key, runtime, launch, store and release are answered from the state. A payment, loyalty payment
 * or refund (without an amount, the one entered at the app) reports the card tapped (processing,
 * code 2) and reads the run's card (card data event 500; a loyalty payment sends its token, 2100, and
 * charges the amount answered), then after processingTime records the transaction computed from
 * the request: dcc for a card of another currency, a surcharge of 1 %, a tip of 10 %, the card
 * stored, declined above declineAbove. A cancel cancels the completed purchase named, or the latest
 * transaction when none is, an abort (code 4) leaves the payment pending, and processing a pending
 * one (the one named, or the latest) completes it; with none named and none pending it answers no
 * transaction. Any other request fails as
 * unsupported. Each answer is a completion message (code 3) with the request's sequence negated and
 * replyTo set to its own Messenger.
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
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.RENBEZA_KEY_ALGORITHM
import io.renbeza.client.RENBEZA_KEY_TRANSFORMATION
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.impl.RenbezaKeyImpl
import android.os.Build
import io.renbeza.client.Entity
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.impl.LoyaltyTokenImpl
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bundle.ActionPayloads.Companion.putArgument
import io.renbeza.client.meta.bundle.Enums
import io.renbeza.client.meta.bundle.TransactionBundleCodec
import io.renbeza.client.meta.bundle.itemsBundle
import io.renbeza.client.meta.impl.DccQuote
import io.renbeza.client.meta.impl.TipRecord
import io.renbeza.client.meta.impl.TransactionImpl
import io.renbeza.client.meta.keys.BundleKeys
import io.renbeza.client.meta.keys.MessageIds
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.meta.impl.BatchImpl
import io.renbeza.client.meta.format.Formats
import io.renbeza.client.meta.format.ReceiptFields
import io.renbeza.client.meta.request.ReceiptBundleCodec
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TippingOff
import java.security.KeyPairGenerator
import javax.crypto.Cipher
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
import java.util.UUID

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

    /** What the person at the app's own login screen enters, user name and password, if anything. */
    var screenLogin: Pair<String, String>? = null

    /** The store the person at the app's own configuration screen picks, if any. */
    var screenStore: StoreImpl? = null

    /** The key pair whose public key the app hands out to encrypt passwords. */
    private val keys = KeyPairGenerator.getInstance(RENBEZA_KEY_ALGORITHM).apply { initialize(2048) }.generateKeyPair()

    /** The id of this install of the app, which its capabilities report. */
    val appId: String = UUID.randomUUID().toString()

    val key: RenbezaKey by lazy {
        RenbezaKeyImpl(capabilities().client, RenbezaKeyTypes.PASSWORD, "password-1", System.currentTimeMillis() + 86_400_000L, keys.public.encoded)
    }

    /** The requests waiting for the client's answer to an event, by their sequence number. */
    private val pending = HashMap<Int, Envelope>()

    /** The card a card holder presents: its number, application and currency. */
    class Card(val pan: String, val aid: Aid, val currency: String) {
        val partialPan: String get() = pan.take(6) + "*".repeat(pan.length - 10) + pan.takeLast(4)
    }

    var card = Card("4111111111111111", AidRecord("A0000000031010", "Visa", "1"), "DKK")

    /** The amount the person at the app enters for a payment or refund asked without one. */
    var enteredAmount: Amount? = null

    /** How long a card holder takes to pay, in ms, and the amount in minor units above which payments are declined. */
    var processingTime = 200L
    var declineAbove: Long? = null

    /** The transactions this app made, oldest first, and the number of the open batch. */
    val transactions = ArrayList<TransactionImpl>()
    var batch = 1

    private val handler = Handler(Looper.getMainLooper())

    /** The payments the card holder is paying now, with their end, by the sequence number of their request. */
    private val inFlight = HashMap<Int, Pair<TransactionImpl, Runnable>>()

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
        val actions = ACTIONS.associateWith { ClientCompatibility.FULL }
        return Capabilities2(
            client = CapabilitiesBundleCodec.RemoteApp(RENBEZA_PACKAGE, "Renbeza", VERSION, VERSION, appId),
            version = SdkVersion.parse(VERSION),
            protocol = 1,
            authenticated = loggedIn,
            locked = false,
            gateway = store?.let { terminal(it, terminalId ?: "${it.acquirerStoreId}-1") },
            // every field reported, flag 1 left clear: with it the client skips its privilege checks (ActionInvocation.checkPrivileges)
            flags = 0x1FE,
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
        val received = codec.fromMessage(message)
        // an answer of the client to an event of this app, for the request of the same sequence
        if (received.sequence.negative) return pending.remove(received.sequence.number)?.let { answered(it, received) } ?: Unit
        // the client aborted a request: a payment whose card was read stays to be processed later
        if (received.id.code == MessageIds.QUATERNARY_ID.code) return abort(received.sequence.number)
        val arguments = received.result.getPersistableBundle(ActionPayloads.ARGUMENTS) ?: PersistableBundle()
        when (val action = received.requestId?.messageId?.code) {
            CAPABILITIES -> complete(received, CapabilitiesBundleCodec.toBundle(capabilities()))
            RUNTIME -> complete(received, value { putStringArray(ActionPayloads.VALUE, runtime().toTypedArray()) })
            KEY -> complete(received, PersistableBundle().apply { putPersistableBundle(ActionPayloads.KEY, ActionPayloads.keyBundle(key)) })
            LOGIN -> when {
                account == null -> fail(received, 2100, "no account")
                loggedIn && !arguments.getBoolean("1") -> complete(received, value { putBoolean(ActionPayloads.VALUE, false) })
                else -> ask(received, ConfigRequestManager.CREDENTIALS, credentialsAsked(LoginRenbeza.State.ENTER_CREDENTIALS))
            }
            LOGIN_AT -> {
                if (loggedIn && !arguments.getBoolean("1")) return complete(received, value { putBoolean(ActionPayloads.VALUE, false) })
                val (username, password) = screenLogin ?: return fail(received, 2100, "login cancelled")
                loggedIn = account?.let { it.username == username && it.password == password } == true
                if (loggedIn) complete(received, value { putBoolean(ActionPayloads.VALUE, true) }) else fail(received, 2000, "invalid credentials")
            }
            LAUNCH -> {
                launched = arguments.getString("1")
                complete(received, value { putBoolean(ActionPayloads.VALUE, true) })
            }
            GET_STORE -> {
                val reference = arguments.getPersistableBundle("1")
                val found = if (reference == null) store else find(reference) ?: return fail(received, 2400, "no such store")
                found.takeIf { loggedIn }?.let { complete(received, CapabilitiesBundleCodec.storeBundle(it)) } ?: fail(received, 2950, "!configured")
            }
            GET_STORES -> if (!loggedIn) fail(received, 2950, "!authenticated") else complete(received, stores(arguments.getString("1")))
            CONFIGURE -> if (!loggedIn) fail(received, 2950, "!authenticated") else ask(received, ConfigRequestManager.STORE, stores(arguments.getString("1")))
            CONFIGURE_AT -> {
                val chosen = screenStore?.takeIf { loggedIn } ?: return fail(received, 2950, "configuration cancelled")
                configure(chosen, null)
                complete(received, CapabilitiesBundleCodec.storeBundle(chosen))
            }
            PAYMENT, LOYALTY, REFUND -> when {
                store == null || !loggedIn -> fail(received, 2950, "!configured")
                else -> {
                    val amount = arguments.getPersistableBundle("1")?.let { ActionPayloads.amount(it) } ?: enteredAmount.takeIf { action != LOYALTY }
                        ?: return fail(received, 1020, "no amount entered")
                    val type = if (action == REFUND) TransactionTypes.REFUND else TransactionTypes.PURCHASE
                    reply(received, MessageId2(KeyRegistry.processingId().code, received.id.variant), mapOf(ResultKeys.RESULT_KEY to value { putString(ActionPayloads.VALUE, "CARD_TAPPED") }.withIdentity(received)))
                    reply(received, MessageIds.cardData(), mapOf(ResultKeys.RESULT_KEY to PersistableBundle().apply {
                        putPersistableBundle(ActionPayloads.AID, ActionPayloads.aidBundle(card.aid))
                        putString(ActionPayloads.PROCESSOR, PaymentProcessors.NETS.name)
                        putString(ActionPayloads.TRANSACTION_TYPE, type.name)
                        putArgument(ActionPayloads.AMOUNT, amount)
                        putString(ActionPayloads.CURRENCY, card.currency)
                    }.withIdentity(received)))
                    if (action == LOYALTY) ask(received, MessageIds.loyaltyToken(), ActionPayloads.loyaltyTokenBundle(loyaltyToken()))
                    else process(received, type, amount)
                }
            }
            CANCEL -> {
                val requestId = arguments.getString("1")
                val transaction = (if (requestId == null) transactions.lastOrNull() else transactions.find { it.requestId == requestId })
                    ?.takeIf { it.state == TransactionStates.COMPLETED && it.type == TransactionTypes.PURCHASE }
                if (transaction == null) fail(received, 12020, "not cancellable: $requestId", 12020)
                else complete(received, TransactionBundleCodec.toBundle(record(transaction, TransactionStates.CANCELLED)))
            }
            PENDING -> {
                val requestId = arguments.getString("1")
                val transaction = (if (requestId == null) transactions.lastOrNull { it.state == TransactionStates.PROCESSING } else transactions.find { it.requestId == requestId })
                    ?: return if (requestId == null) complete(received, PersistableBundle()) else fail(received, 12030, "no such transaction", 12030)
                complete(received, TransactionBundleCodec.toBundle(if (transaction.state == TransactionStates.PROCESSING) record(transaction, TransactionStates.COMPLETED) else transaction))
            }
            GET_TRANSACTION, GET_RECEIPT -> transactions.find { it.requestId == arguments.getString("1") }
                ?.let { complete(received, TransactionBundleCodec.toBundle(it), receiptFor(received, it, action == GET_RECEIPT)) } ?: fail(received, 404, "no such transaction", 12000)
            GET_TRANSACTIONS -> complete(received, TransactionBundleCodec.listBundle(transactions.filter {
                (arguments.getString("2") ?: it.batchNumber) == it.batchNumber && (arguments.getString("3") ?: it.entity.name) == it.entity.name
            }.reversed()))
            GET_BATCHES -> complete(received, TransactionBundleCodec.batchesBundle(transactions.filter { it.state == TransactionStates.COMPLETED }
                .groupBy { it.batchNumber }.map { (number, batch) -> batchOf(number, batch) }))
            RELEASE -> {
                store = null
                terminalId = null
                complete(received, CapabilitiesBundleCodec.toBundle(capabilities()))
            }
            else -> fail(received, 5011, "unsupported: ${received.requestId?.messageId}")
        }
    }

    /**
     * The card holder pays [amount] with [card] after [processingTime] ms: the app records the
     * transaction computed from the request, as requested (dcc for a card of another currency,
     * a surcharge of 1 %, a tip of 10 %, the card stored), or declined above [declineAbove].
     */
    private fun process(request: Envelope, type: TransactionType, amount: Amount, loyaltyToken: LoyaltyToken? = null) {
        val arguments = request.result.getPersistableBundle(ActionPayloads.ARGUMENTS) ?: PersistableBundle()
        val options = request.result.getPersistableBundle(BundleKeys.Request.OPTIONS.key)
        val foreign = card.currency != amount.currency.currencyCode
        val transaction = TransactionImpl(
            entity = Entity.POS, requestId = request.requestId?.idString, processor = PaymentProcessors.NETS, store = store, storeId = store!!.id,
            terminalId = terminalId ?: "${store!!.acquirerStoreId}-1", acquirerStoreId = store!!.acquirerStoreId, posReferenceNumber = arguments.getString("3"),
            partialPan = card.partialPan, type = type, state = if (declineAbove?.let { amount.minor > it } == true) TransactionStates.DECLINED else TransactionStates.COMPLETED,
            aid = card.aid, scheme = SCHEMES.find { it.id == card.aid.scheme!!.toInt() }, amount = amount, cvm = Enums.valueOf("PIN", TransactionCvm::class.java),
            tip = arguments.getString("6")?.takeIf { it != TippingOff.toString() }?.let { TipRecord(Amount(amount.minor / 10, amount.currency), null) },
            dcc = if (arguments.getBoolean("4") && foreign) DccQuote(Amount(Math.round(amount.minor * DCC_RATE), card.currency), "renbeza", DCC_RATE, "ECB", System.currentTimeMillis(), 3.0) else null,
            date = maxOf(System.currentTimeMillis(), (transactions.lastOrNull()?.date ?: 0) + 1), cardStored = arguments.containsKey("7"), surcharge = if (arguments.getBoolean("5")) amount.minor / 100 else null,
            origin = Tier.REMOTE, batchType = options?.getString(BundleKeys.Request.Transaction.BATCH_TYPE.key)?.let(BatchType.Types::of),
            batchNumber = batch.toString(), auditNumber = (transactions.size + 1).toString(), loyaltyToken = loyaltyToken,
        )
        val end = Runnable {
            inFlight.remove(request.sequence.number)
            transactions += transaction
            if (transaction.state == TransactionStates.DECLINED) {
                reply(request, MessageId2(KeyRegistry.completionId().code, request.id.variant), mapOf(ResultKeys.RESULT_KEY to TransactionBundleCodec.toBundle(transaction).withIdentity(request)) +
                    failure(request, 5000, "declined", 12000))
            } else complete(request, TransactionBundleCodec.toBundle(transaction), receiptFor(request, transaction, false))
        }
        inFlight[request.sequence.number] = transaction to end
        handler.postDelayed(end, processingTime)
    }

    /** The totals of the completed transactions of a batch: purchases less refunds, surcharges and tips. */
    private fun batchOf(number: String, batch: List<TransactionImpl>): BatchImpl {
        val currency = batch.first().amount.currency
        fun total(part: (TransactionImpl) -> Long?) = batch.mapNotNull { t -> part(t)?.let { if (t.type == TransactionTypes.REFUND) -it else it } }.sum()
        return BatchImpl(number, batch.maxOf { it.date }, Amount(total { it.amount.minor }, currency), Amount(total { it.surcharge }, currency),
            Amount(total { it.tip?.amount?.minor }, currency), batch.first().batchType)
    }

    /** [transaction] in [state]. */
    private fun inState(transaction: TransactionImpl, state: TransactionState): TransactionImpl =
        TransactionBundleCodec.fromBundle(TransactionBundleCodec.toBundle(transaction).apply { putString("state", state.name) }, store)

    /** [transaction] recorded again in [state], in its place. */
    private fun record(transaction: TransactionImpl, state: TransactionState): TransactionImpl =
        inState(transaction, state).also { transactions[transactions.indexOf(transaction)] = it }

    /** The loyalty token of the run's card. */
    private fun loyaltyToken() = LoyaltyTokenImpl("LT-${card.pan.takeLast(4)}", Scheme.of(card.aid.scheme!!.toInt()), card.partialPan, card.aid, null)

    /** Goes on with the [request] whose event the client [answer]ed. */
    private fun answered(request: Envelope, answer: Envelope) {
        val result = answer.result
        when {
            answer.getBundle(ResultKeys.FAILURE_KEY) != null -> Unit
            answer.id == MessageIds.loyaltyToken() -> process(request, TransactionTypes.PURCHASE, ActionPayloads.amount(result.getPersistableBundle(ActionPayloads.AMOUNT)!!), loyaltyToken())
            answer.id == ConfigRequestManager.CREDENTIALS -> {
                val username = result.getString(ActionPayloads.USERNAME)
                val password = result.getIntArray(ActionPayloads.PASSWORD)?.let { encrypted ->
                    String(Cipher.getInstance(RENBEZA_KEY_TRANSFORMATION).run {
                        init(Cipher.DECRYPT_MODE, keys.private)
                        doFinal(ByteArray(encrypted.size) { encrypted[it].toByte() })
                    }, Charsets.UTF_8)
                }
                loggedIn = result.getString(ActionPayloads.PASSWORD_KEY) == key.name && account?.let { it.username == username && it.password == password } == true
                if (loggedIn) complete(request, value { putBoolean(ActionPayloads.VALUE, true) })
                else ask(request, ConfigRequestManager.CREDENTIALS, credentialsAsked(LoginRenbeza.State.INVALID_CREDENTIALS))
            }
            answer.id == ConfigRequestManager.STORE -> {
                val chosen = account?.stores?.find { it.acquirerStoreId == result.getString("acquirerStoreId") } ?: return fail(request, 2400, "no such store")
                configure(chosen, result.getString(ActionPayloads.PARTNER_TERMINAL_ID))
                complete(request, CapabilitiesBundleCodec.storeBundle(chosen))
            }
        }
    }

    /** The account's stores whose name contains [query], or with it as acquirer store id, as items. */
    private fun stores(query: String?) = itemsBundle(account!!.stores
        .filter { query == null || it.name.contains(query, true) || it.acquirerStoreId == query }.map(CapabilitiesBundleCodec::storeBundle))

    /** The account's store a store reference argument names, if any. */
    private fun find(reference: PersistableBundle): StoreImpl? = account?.stores?.find {
        when (StoreReferenceType.valueOf(reference.getString(ActionPayloads.REFERENCE_TYPE)!!)) {
            StoreReferenceType.STORE_ID -> it.id == reference.getLong(ActionPayloads.REFERENCE)
            StoreReferenceType.PARTNER_ID -> it.partnerId == reference.getString(ActionPayloads.REFERENCE)
            else -> it.acquirerStoreId == reference.getString(ActionPayloads.REFERENCE)
        }
    }

    private fun abort(sequence: Int) {
        pending.remove(sequence)
        val (transaction, end) = inFlight.remove(sequence) ?: return
        handler.removeCallbacks(end)
        transactions += inState(transaction, TransactionStates.PROCESSING)
    }

    private fun configure(store: StoreImpl, terminalId: String?) {
        this.store = store
        this.terminalId = terminalId
    }

    private fun credentialsAsked(state: LoginRenbeza.State) = PersistableBundle().apply {
        putString(ActionPayloads.STATE, state.name)
        putPersistableBundle(ActionPayloads.KEY, ActionPayloads.keyBundle(key))
    }

    /** What this app runs: itself, the platform and, once logged in, the user. */
    fun runtime(): List<String> = listOfNotNull("$RENBEZA_PACKAGE/$VERSION", "android/${Build.VERSION.SDK_INT}", account?.username?.takeIf { loggedIn }?.let { "user/$it" })

    private fun value(block: PersistableBundle.() -> Unit) = PersistableBundle().apply(block)

    /** Sends the event [id] for [request] with [data], and waits for the client's answer. */
    private fun ask(request: Envelope, id: MessageId2, data: PersistableBundle) {
        pending[request.sequence.number] = request
        reply(request, id, mapOf(ResultKeys.RESULT_KEY to data.withIdentity(request)))
    }

    private fun complete(request: Envelope, result: PersistableBundle, receipt: PersistableBundle? = null) =
        reply(request, MessageId2(KeyRegistry.completionId().code, request.id.variant),
            mapOf(ResultKeys.RESULT_KEY to result.withIdentity(request)) + listOfNotNull(receipt?.let { ResultKeys.RECEIPT_KEY to it }))

    /**
     * The receipt data of [transaction], sent when asked for or when the [request]'s receipt is
     * rendered by the client (tier LOCAL), in the card holder locale it asked for.
     */
    private fun receiptFor(request: Envelope, transaction: TransactionImpl, asked: Boolean): PersistableBundle? {
        val options = request.result.getPersistableBundle(BundleKeys.Request.OPTIONS.key)
        if (!asked && options?.getString(BundleKeys.Request.Transaction.RECEIPT.key) != Tier.LOCAL.name) return null
        val time = Formats.Timestamp(transaction.date, store?.timeZone)
        val values = mutableMapOf<String, Any>(ReceiptFields.DATE to time, ReceiptFields.TIME to time, ReceiptFields.TYPE to transaction.type.name,
            ReceiptFields.AMOUNT to Formats.Amount(transaction.amount.minor, transaction.amount.currency), ReceiptFields.CARD_NAME to transaction.aid.name,
            ReceiptFields.PARTIAL_PAN to transaction.partialPan.orEmpty(), ReceiptFields.TERM to transaction.terminalId.orEmpty(),
            ReceiptFields.STAN to transaction.auditNumber.toInt(), ReceiptFields.AID to transaction.aid.aid,
            ReceiptFields.AUTH_RESULT to if (transaction.state == TransactionStates.COMPLETED) "APPROVED" else transaction.state.name)
        transaction.dcc?.let {
            values[ReceiptFields.AMOUNT_DCC] = Formats.Amount(it.amount.minor, it.amount.currency)
            values[ReceiptFields.DCC_PROVIDER] = it.provider
            values[ReceiptFields.DCC_EXCHANGE_RATE] = it.exchangeRate
            values[ReceiptFields.DCC_EXCHANGE_RATE_DETAILS] = "1 ${transaction.amount.currency} = @{${ReceiptFields.DCC_EXCHANGE_RATE}} ${it.amount.currency}"
        }
        val locale = options?.getString(BundleKeys.Request.Transaction.LOCALE.key)?.let(Locale::forLanguageTag) ?: Locale.UK
        return ReceiptBundleCodec.toBundle(values, transaction.processor?.name, transaction.aid.aid, locale)
    }

    private fun fail(request: Envelope, detailedCode: Int, message: String, code: Int = 470) =
        reply(request, MessageId2(KeyRegistry.completionId().code, request.id.variant), failure(request, detailedCode, message, code))

    private fun PersistableBundle.withIdentity(request: Envelope) = apply {
        putPersistableBundle(RequestInfo.DEFAULT_CONFIG_KEY.key, request.getTypedValue(ResultKeys.RESULT_KEY, RequestInfo.DEFAULT_CONFIG_KEY))
    }

    private fun failure(request: Envelope, detailedCode: Int, message: String, code: Int = 470) =
        mapOf(ResultKeys.FAILURE_KEY to failures.toBundle(ClientFailure(requestIdentity = request.requestId, code = code, detailedCode = detailedCode, origin = Tier.REMOTE, message = message), request.protocol)!!)

    private fun reply(request: Envelope, id: MessageId2, data: Map<BundleKey<PersistableBundle>, PersistableBundle>) {
        val message = codec.toMessage(codec.newReply(request, data), messenger).apply { what = Codes.toCode(id) }
        request.remote?.send(message)
    }

    companion object {
        const val VERSION = "4.2.0"

        /** The config action codes this app answers, as the SDK numbers them. */
        private const val CAPABILITIES = 100
        private const val RUNTIME = 110
        private const val KEY = 120
        private const val LOGIN = 130
        private const val LOGIN_AT = 140
        private const val LAUNCH = 150
        private const val GET_STORE = 160
        private const val GET_STORES = 170
        private const val CONFIGURE = 180
        private const val CONFIGURE_AT = 190
        private const val RELEASE = 200
        private const val PAYMENT = 1000
        private const val LOYALTY = 2000
        private const val REFUND = 3000
        private const val CANCEL = 4000
        private const val PENDING = 8000
        private const val GET_TRANSACTION = 10000
        private const val GET_RECEIPT = 10010
        private const val GET_TRANSACTIONS = 10100
        private const val GET_BATCHES = 10200

        /** Units of a card's currency per unit of the amount's, for dcc. */
        private const val DCC_RATE = 0.134

        private val ACTIONS: List<Class<out Action<*>>> = listOf(
            GetCapabilities::class.java, GetRuntime::class.java, GetRenbezaKey::class.java, LoginRenbeza::class.java, LoginAtRenbeza::class.java,
            LaunchRenbeza::class.java, GetStore::class.java, GetStores::class.java, ConfigureRenbeza::class.java, ConfigureAtRenbeza::class.java,
            ReleaseRenbeza::class.java, PaymentTransaction::class.java, LoyaltyTransaction::class.java, RefundTransaction::class.java,
            CancelTransaction::class.java, ProcessPendingTransaction::class.java, GetTransaction::class.java, GetReceipt::class.java,
            GetTransactions::class.java, GetBatches::class.java,
        )

        private val SCHEMES = linkedSetOf(Scheme.of(1, "Visa"), Scheme.of(2, "Mastercard"))

        /** A store of an account, in Denmark. */
        @JvmStatic
        fun store(id: Long, name: String, acquirerStoreId: String): StoreImpl =
            StoreImpl(id, name, null, "Vestergade $id", "Aarhus", "8000", Country.of("DK"), null, null, emptySet(), acquirerStoreId, TimeZone.getTimeZone("Europe/Copenhagen"))
    }
}

package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.impl.TransactionResult
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.impl.AidRecord
import io.renbeza.client.meta.impl.CardDetails
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.impl.LoyaltyTokenImpl
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.keys.MessageIds
import java.util.Currency
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.dispatch.ParameterValue
import io.renbeza.client.meta.request.TransactionRequestOptionsImpl
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.Tipping
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.impl.PartnerStore
import io.renbeza.client.meta.impl.RenbezaKeyImpl
import java.util.Base64
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.meta.dispatch.CapabilitiesHolder
import io.renbeza.client.meta.dispatch.Client2
import io.renbeza.client.meta.keys.BundleKeys
import io.renbeza.client.meta.keys.Preferences.RequestInfo
import io.renbeza.client.meta.protocol.put
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol

/**
 * Builds outgoing payloads and handles replies for one action type, with failure encoding and
 * decoding inherited from FailureBundleCodec.
 */
internal interface PayloadBuilder<A : Action<*>> : BundleCodec, FailureBundleCodec {

    val priority: Int

    fun toPayload(messageId: MessageId2, requestId: MessageEnvelope?, options: RequestOptionsImpl?, info: ActionInvocation<A>, data: Any? = null, protocol: Protocol): PersistableBundle

    /**
     * May throw. The data, failure and posData arguments may each be null.
     */
    @Throws(Exception::class)
    fun handle(messageId: MessageId2, requestId: MessageEnvelope?, action: A, data: PersistableBundle?, failure: ClientFailure?, posData: PersistableBundle?, protocol: Protocol): Any?

    override val log: Log2

}

/**
 * The payloads of the actions of one dispatcher ([priority] is its variant): a request carries its
 * identity, its options and its positional arguments in the result chunk; a reply's failure
 * becomes a [ClientFailure] and its result the action's result, read for [targetApp].
 */
internal class ActionPayloads<A : Action<*>>(
    override val client: Client2,
    override val priority: Int,
    private val targetApp: RenbezaTargetApp,
) : PayloadBuilder<A> {

    override val log: Log2 get() = client.log

    override fun toPayload(messageId: MessageId2, requestId: MessageEnvelope?, options: RequestOptionsImpl?, info: ActionInvocation<A>, data: Any?, protocol: Protocol): PersistableBundle =
        PersistableBundle().apply {
            requestId?.let { put(RequestInfo.DEFAULT_CONFIG_KEY, toBundle(it)) }
            options?.let { put(BundleKeys.Request.OPTIONS, optionsBundle(it)) }
            putPersistableBundle(ARGUMENTS, PersistableBundle().apply {
                info.arguments.forEachIndexed { i, arg -> putArgument((i + 1).toString(), arg) }
            })
            // the answer to an event of the app
            when (data) {
                is UsernamePassword -> {
                    putString(USERNAME, String(data.username))
                    putIntArray(PASSWORD, data.password.password.copyOf())
                    putString(PASSWORD_KEY, (data.password as? EncryptedPassword)?.name)
                    putString(UNLOCK_TOKEN, data.unlockToken?.let(::String))
                }
                is Amount -> putArgument(AMOUNT, data)
                is Store -> {
                    putAll(CapabilitiesBundleCodec.storeBundle(data))
                    putString(PARTNER_TERMINAL_ID, (data as? PartnerStore)?.partnerTerminalId)
                }
            }
        }

    override fun handle(messageId: MessageId2, requestId: MessageEnvelope?, action: A, data: PersistableBundle?, failure: ClientFailure?, posData: PersistableBundle?, protocol: Protocol): Any? = when {
        failure != null -> failure
        data == null -> null
        // the events of the app, which ask for an answer
        messageId == ConfigRequestManager.CREDENTIALS -> LoginRenbeza.State.valueOf(data.getString(STATE)!!) to key(data.getPersistableBundle(KEY)!!)
        messageId == ConfigRequestManager.STORE || action is GetStores -> stores(data)
        messageId == MessageIds.cardData() -> card(data)
        messageId.code == KeyRegistry.processingId().code -> data.getString(VALUE)
        messageId == MessageIds.loyaltyToken() -> loyaltyToken(data)
        action is GetRenbezaKey -> key(data.getPersistableBundle(KEY)!!)
        // capabilities received are merged into the current ones
        action is GetCapabilities || action is ReleaseRenbeza -> CapabilitiesHolder.update(CapabilitiesBundleCodec.fromBundle(data, targetApp))
        action is GetStore || action is ConfigureRenbeza || action is ConfigureAtRenbeza -> CapabilitiesBundleCodec.store(data)
        action is GetTransactions -> TransactionBundleCodec.list(data, CapabilitiesHolder.current()?.store)
        action is GetBatches -> TransactionBundleCodec.batches(data)
        // with nothing pending, the app answers no transaction
        action is ProcessPendingTransaction && !data.containsKey("entity") -> null
        action is TransactionAction<*> -> TransactionResult(TransactionBundleCodec.fromBundle(data, CapabilitiesHolder.current()?.store))
        data.containsKey(VALUE) -> data.get(VALUE).let { if (it is Array<*>) it.toList() else it }
        else -> data
    }

    /** The options of a request, as the dispatchers' readOptions read them. */
    private fun optionsBundle(options: RequestOptionsImpl) = PersistableBundle().apply {
        options.appLocale?.let { put(BundleKeys.Request.LOCALE, it.toLanguageTag()) }
        if (options is TransactionRequestOptionsImpl) {
            options.cardHolderLocale?.let { put(BundleKeys.Request.Transaction.LOCALE, it.toLanguageTag()) }
            options.amountIsoCodes?.let { put(BundleKeys.Request.Transaction.AMOUNT_ISO_CODES, it) }
            options.cardSelection?.let { put(BundleKeys.Request.Transaction.CARD_SELECTION, it) }
            options.batchType?.let { put(BundleKeys.Request.Transaction.BATCH_TYPE, it.type.toString()) }
            options.receipt?.let { put(BundleKeys.Request.Transaction.RECEIPT, it.name) }
        }
    }

    /** The card the app read, with the acquirer aid the terminal has configured for it. */
    private fun card(data: PersistableBundle): CardDetails {
        val record = aid(data.getPersistableBundle(AID)!!)
        return CardDetails(record, CapabilitiesHolder.current()!!.terminal!!.configured(record.aid), data.getString(PROCESSOR)!!,
            TransactionTypes.valueOf(data.getString(TRANSACTION_TYPE)!!), data.getPersistableBundle(AMOUNT)?.let(::amount),
            data.getString(CURRENCY)?.let(Currency::getInstance))
    }

    /** A key of the app, as [keyBundle] wrote it. */
    private fun key(bundle: PersistableBundle): RenbezaKeyImpl = RenbezaKeyImpl(
        CapabilitiesHolder.current()?.descriptor ?: CapabilitiesBundleCodec.RemoteApp(targetApp.packageName, null, null, null),
        RenbezaKeyTypes.valueOf(bundle.getString(KEY_TYPE)!!), bundle.getString(KEY_NAME)!!, bundle.getLong(KEY_EXPIRES),
        Base64.getDecoder().decode(bundle.getString(KEY)))

    /** The stores the app offers, the items of the chunk. */
    private fun stores(data: PersistableBundle): List<Store> = items(data).map(CapabilitiesBundleCodec::store)

    companion object {
        /** The keys of events and of their answers, in the result chunk. */
        const val STATE = "state"
        const val KEY = "key"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val PASSWORD_KEY = "passwordKey"
        const val UNLOCK_TOKEN = "unlockToken"
        const val PARTNER_TERMINAL_ID = "partnerTerminalId"
        /** An amount argument: its minor units and currency code. */
        const val MINOR = "minor"
        const val CURRENCY = "currency"
        /** The card data and loyalty token events: the aid read (aid, name, scheme), processor, type, amount, card currency, token. */
        const val AID = "aid"
        const val NAME = "name"
        const val SCHEME = "scheme"
        const val PROCESSOR = "processor"
        const val TRANSACTION_TYPE = "transactionType"
        const val AMOUNT = "amount"
        const val TOKEN = "token"
        const val PARTIAL_PAN = "partialPan"

        /** A loyalty token as the app sends it, with its event and in its transaction. */
        fun loyaltyTokenBundle(token: LoyaltyToken): PersistableBundle = PersistableBundle().apply {
            putString(TOKEN, token.token)
            putInt(SCHEME, token.scheme.id)
            putString(PARTIAL_PAN, token.partialPan)
            putPersistableBundle(AID, aidBundle(token.aid))
        }

        /** A loyalty token as [loyaltyTokenBundle] wrote it, with the acquirer aid the terminal has configured for it. */
        fun loyaltyToken(data: PersistableBundle): LoyaltyTokenImpl = aid(data.getPersistableBundle(AID)!!).let { record ->
            LoyaltyTokenImpl(data.getString(TOKEN)!!, Scheme.of(data.getInt(SCHEME)), data.getString(PARTIAL_PAN)!!, record,
                CapabilitiesHolder.current()?.terminal?.configuredOrNull(record.aid))
        }

        /** An aid read, as the card data and loyalty token events carry it: aid, name, scheme. */
        fun aidBundle(aid: Aid): PersistableBundle = PersistableBundle().apply {
            putString(AID, aid.aid)
            putString(NAME, aid.name)
            putString(SCHEME, aid.scheme)
        }

        /** An aid as [aidBundle] wrote it. */
        fun aid(bundle: PersistableBundle) = AidRecord(bundle.getString(AID)!!, bundle.getString(NAME).orEmpty(), bundle.getString(SCHEME))

        /** An amount as an argument or answer carries it. */
        fun amount(bundle: PersistableBundle) = Amount(bundle.getLong(MINOR), bundle.getString(CURRENCY)!!)
        /** A store reference argument: its type, and its value (a store by its acquirer store id). */
        const val REFERENCE_TYPE = "type"
        const val REFERENCE = "reference"
        private const val KEY_TYPE = "type"
        private const val KEY_NAME = "name"
        private const val KEY_EXPIRES = "expires"

        /** The app's [key] as it travels. */
        fun keyBundle(key: RenbezaKey): PersistableBundle = PersistableBundle().apply {
            putString(KEY_TYPE, key.type.name)
            putString(KEY_NAME, key.name)
            putLong(KEY_EXPIRES, key.expires)
            putString(KEY, Base64.getEncoder().encodeToString(key.key))
        }

        /** The bundle of the positional arguments, "1" to "8", in the result chunk of a request. */
        const val ARGUMENTS = "arguments"

        /** A result that is a single value, such as a flag, stands under this key of the result chunk. */
        const val VALUE = "value"

        /** Puts [value] under [key] when a bundle can hold it: text, numbers, flags and enum names. */
        fun PersistableBundle.putArgument(key: String, value: Any?) {
            when (value) {
                is CharSequence -> putString(key, value.toString())
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                is Enum<*> -> putString(key, value.name)
                is ParameterValue<*> -> putArgument(key, value.value)
                is Amount -> putPersistableBundle(key, PersistableBundle().apply {
                    putLong(MINOR, value.minor)
                    putString(CURRENCY, value.currency.currencyCode)
                })
                is Scheme -> putInt(key, value.id)
                is StoreCard -> putString(key, value.provider?.name ?: value.toString())
                is Tipping -> putString(key, value.toString())
                is StoreReference<*> -> putPersistableBundle(key, PersistableBundle().apply {
                    putString(REFERENCE_TYPE, value.type.name)
                    putArgument(REFERENCE, (value.reference as? Store)?.acquirerStoreId ?: value.reference)
                })
            }
        }
    }
}

package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.config.GetCapabilities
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
            options?.appLocale?.let { put(BundleKeys.Request.OPTIONS, PersistableBundle().apply { put(BundleKeys.Request.LOCALE, it.toLanguageTag()) }) }
            putPersistableBundle(ARGUMENTS, PersistableBundle().apply {
                info.arguments.forEachIndexed { i, arg -> putArgument((i + 1).toString(), arg) }
            })
        }

    override fun handle(messageId: MessageId2, requestId: MessageEnvelope?, action: A, data: PersistableBundle?, failure: ClientFailure?, posData: PersistableBundle?, protocol: Protocol): Any? = when {
        failure != null -> failure
        data == null -> null
        // capabilities received are merged into the current ones
        action is GetCapabilities || action is ReleaseRenbeza -> CapabilitiesHolder.update(CapabilitiesBundleCodec.fromBundle(data, targetApp))
        action is GetStore -> CapabilitiesBundleCodec.store(data)
        data.containsKey(VALUE) -> data.get(VALUE)
        else -> data
    }

    companion object {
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
            }
        }
    }
}

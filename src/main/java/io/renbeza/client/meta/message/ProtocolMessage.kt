/*
 * An envelope that holds chunk bundles by key, together with the header fields that the codec
 * reads and writes. Request details embedded in the result chunk are parsed into a MessageEnvelope
 * only on the first access to requestId, and any parse failure becomes null rather than an
 * exception. Equality uses only id, protocol and sequence. The text form depends on the option's
 * verbose flag.
 */
package io.renbeza.client.meta.message

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.keys.Preferences.PageInfo
import io.renbeza.client.meta.keys.Preferences.RequestInfo
import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.keys.ResponseData.ResultKeys
import io.renbeza.client.meta.logging2.LevelLimits
import io.renbeza.client.meta.protocol.BundleAccess
import io.renbeza.client.meta.protocol.BundleKey
import io.renbeza.client.meta.protocol.Category
import io.renbeza.client.meta.protocol.Channel
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.Codes
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Option
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.Sequence
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Objects
import java.util.UUID

internal class ProtocolMessage(
        override val statusCode: Int,
        override val protocol: Protocol,
        override val name: String,
        override val tag: String?,
        override val id: MessageId2,
        override val sequence: Sequence,
        override val option: Option,
        private val data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
        override val remote: Messenger? = null
) : Envelope, LevelLimits, ResponseData {

    // request details carried in the result data, parsed on first access; unreadable details give null
    private val requestIdLazy = lazy(LazyThreadSafetyMode.NONE) {
        // The value comes from the RESULT_KEY chunk under DEFAULT_CONFIG_KEY; a missing chunk or
        // entry yields null without any parsing.
        getTypedValue(ResultKeys.RESULT_KEY, RequestInfo.DEFAULT_CONFIG_KEY)?.let { bundle ->
            try {
                // Missing optional fields fall back: caller to "pos" and thread to the call id, so
                // only a missing call id makes the whole result null.
                val caller = BundleAccess.read(bundle, RequestInfo.Keys.CALLER) ?: "pos"
                val callCode = BundleAccess.read(bundle, RequestInfo.Keys.CALL_CODE)?.let { Codes.fromCode(it) }
                val callId = BundleAccess.read(bundle, RequestInfo.Keys.CALL_ID)
                val thread = BundleAccess.read(bundle, RequestInfo.Keys.THREAD) ?: callId
                val timeoutMs = BundleAccess.read(bundle, RequestInfo.Keys.TIMEOUT_MS)
                val validUntil = BundleAccess.read(bundle, RequestInfo.Keys.VALID_UNTIL)
                val retry = BundleAccess.read(bundle, RequestInfo.Keys.RETRY)
                // Channel.valueOf throws on an unknown name, and the outer catch turns that into a
                // null request id.
                val channel = BundleAccess.read(bundle, RequestInfo.Keys.CHANNEL)?.let { Channel.valueOf(it) }
                if (callId != null && thread != null) {
                    // A call id that is not a valid UUID string also ends in the outer catch and
                    // yields null.
                    val callUuid = UUID.fromString(callId)
                    val pageBundle = BundleAccess.read(bundle, RequestInfo.Keys.PAGE)
                    val size = pageBundle?.let { BundleAccess.read(it, PageInfo.Keys.SIZE) }
                    // Page details are only built when the page bundle carries a size; otherwise
                    // page stays null.
                    val page = if (pageBundle != null && size != null) {
                        val index = BundleAccess.read(pageBundle, PageInfo.Keys.INDEX) ?: 0
                        val total = BundleAccess.read(pageBundle, PageInfo.Keys.TOTAL)
                        // Without an explicit flag, last is derived: index 3 with total 3 gives
                        // true, index 2 with total 3 gives false, and a missing total gives false.
                        val last = BundleAccess.read(pageBundle, PageInfo.Keys.LAST) ?: (total != null && index >= total)
                        val more = BundleAccess.read(pageBundle, PageInfo.Keys.MORE) ?: false
                        val valid = BundleAccess.read(pageBundle, PageInfo.Keys.VALID) ?: true
                        // The category is stored as an ordinal; an out-of-range value gives a null
                        // category, and the rest of the page is kept.
                        val category = BundleAccess.read(pageBundle, PageInfo.Keys.CATEGORY)?.let {
                            try {
                                Category.values()[it]
                            } catch (e: Exception) {
                                null
                            }
                        }
                        Chunk(size, index, total, more, last, category, valid)
                    } else {
                        null
                    }
                    MessageEnvelope(
                            caller,
                            callCode,
                            callUuid,
                            thread,
                            timeoutMs,
                            retry,
                            page,
                            validUntil,
                            channel
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }


    /**
     * The value is computed on the first read and then reused; the lazy uses no synchronization.
     */
    override val requestId
        get(): MessageEnvelope?  {
            return requestIdLazy.value
        }

    /**
     * Data bundles are included only when the option is verbose.
     */
    fun describeFull() = ObjectFormatter.format(this, id, sequence, protocol, tag, requestId, requestId?.retry, data.takeIf { option.verbose })

    override fun toString(): String {
        // Verbose messages are formatted again on every call, while others reuse the description
        // cached on first use.
        return if (option.verbose) describeFull() else description
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProtocolMessage) return false
        // statusCode, name, tag and data are not compared, so two envelopes with the same header
        // are equal even when their chunks differ; hashCode uses the same three fields.
        return id == other.id && protocol == other.protocol && sequence == other.sequence
    }

    override fun hashCode(): Int {
        return Objects.hash(id, sequence, protocol)
    }

    private val descriptionLazy = lazy(LazyThreadSafetyMode.NONE) { describeFull() }


    val description get() = descriptionLazy.value

    override fun getBundle(key: BundleKey<PersistableBundle>): PersistableBundle? {
        return data[key]
    }

    override fun <T : Any> getTypedValue(key: BundleKey<PersistableBundle>, subKey: BundleKey<out T>): T? {
        // The cast to T is unchecked, so a stored value of another type is not rejected here.
        return getBundle(key)?.get(subKey.key) as T?
    }

}

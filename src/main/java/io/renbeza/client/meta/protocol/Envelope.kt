package io.renbeza.client.meta.protocol

import android.os.Messenger
import android.os.PersistableBundle

/**
 * A message exchanged with the payment app: its [id], [protocol] and [sequence], the chunks of its
 * data and the [remote] messenger it came from, if any.
 */
interface Envelope {

    /** Status bits found while reading or building the message; 0 when it is complete. */
    val statusCode: Int

    val protocol: Protocol

    val name: String

    val tag: String?

    val id: MessageId2

    val sequence: Sequence

    val option: Option

    val remote: Messenger?

    /** The request this message belongs to, as carried in its data. */
    val requestId: MessageEnvelope?

    val result: PersistableBundle

    val posData: PersistableBundle?

    val resultText: String?

    /** True when the message carries a failure. */
    val error: Boolean

    /** Returns the chunk stored under [key], or null. */
    fun getBundle(key: BundleKey<PersistableBundle>): PersistableBundle?

    /** Returns the entry [subKey] of the chunk stored under [key], or null. */
    fun <T : Any> getTypedValue(key: BundleKey<PersistableBundle>, subKey: BundleKey<out T>): T?

}

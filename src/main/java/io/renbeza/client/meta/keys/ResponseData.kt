/*
 * Reads the parts of a response envelope (result, receipt, failure and POS data) as
 * PersistableBundle entries under fixed keys. The companion ResultKeys is the MessageSpec for this
 * format: it declares the keys, their set and the default key. It also provides a read helper that
 * takes a value from an envelope's receipt and falls back to a default.
 */
package io.renbeza.client.meta.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleAccess
import io.renbeza.client.meta.protocol.BundleKey
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageSpec

interface ResponseData : Envelope {

    /**
     * A missing result gives PersistableBundle.EMPTY instead of null, so callers can read from it
     * without a null check.
     */
    override val result: PersistableBundle
        get() = getBundle(RESULT_KEY) ?: PersistableBundle.EMPTY

    val failure: PersistableBundle?
        get() = getBundle(FAILURE_KEY)

    override val posData: PersistableBundle?
        get() = getBundle(POS_DATA_KEY)

    /**
     * Text read from the nested result bundle, or null if it is missing or cannot be read.
     */
    override val resultText: String?
        get() = getTypedValue(RESULT_KEY, MetaKeys.Result)?.let { bundle ->
            try {
                // The field read can throw; any exception becomes null rather than reaching the
                // caller.
                BundleAccess.read(bundle, resultFields().TEXT)
            } catch (e: Exception) {
                null
            }
        }

    val receipt: PersistableBundle?
        get() = getBundle(RECEIPT_KEY)

    /** The response code the Renbeza app gave with its failure, if any. */
    fun code(): Int? = failure?.let { BundleAccess.read(it, Preferences.LogKeys.RESPONSE_ERROR) }

    override val error: Boolean
        get() {
            // Failure is read once into a local, so the null check and the size test both use the
            // same bundle.
            val bundle = failure
            // A failure bundle that is present but has no entries does not count as an error. For
            // example, size 0 gives false.
            return bundle != null && bundle.size() > 0
        }


    companion object ResultKeys : MessageSpec {

        const val FORMAT: Int = 1
        const val VERSION: Int = 1


        private val RESULT = KeyFactory.typedKey(KeyNames.resultName(), null, PersistableBundle::class.java)
        private val RECEIPT = KeyFactory.typedKey(KeyNames.receiptName(), null, PersistableBundle::class.java)
        private val FAILURE = KeyFactory.typedKey(KeyNames.failureName(), null, PersistableBundle::class.java)
        private val POS_DATA = KeyFactory.typedKey(KeyNames.posDataName(), null, PersistableBundle::class.java)

        val FAILURE_KEY: BundleKey<PersistableBundle> = FAILURE
        val RESULT_KEY: BundleKey<PersistableBundle> = RESULT
        val RECEIPT_KEY: BundleKey<PersistableBundle> = RECEIPT

        val POS_DATA_KEY: BundleKey<PersistableBundle> = POS_DATA



        private const val FORMAT_CODE: Int = 1

        override val format: Int
            get() = FORMAT_CODE


        /**
         * The result key is the default, so access without an explicit key goes to the result
         * bundle.
         */
        private val DEFAULT_KEY: BundleKey<PersistableBundle> =
            RESULT

        override val defaultKey: BundleKey<PersistableBundle>
            get() = DEFAULT_KEY


        /**
         * Holds the four response keys: result (as the default key), receipt, failure and POS
         * data.
         */
        private val ALL_KEYS =
            setOf(DEFAULT_KEY, RECEIPT, FAILURE, POS_DATA)

        override val allKeys: Set<BundleKey<PersistableBundle>>
            get() = ALL_KEYS


        override fun toString(): String {
            // Prints the format code, so the spec shows as "1".
            return "$FORMAT_CODE"
        }

        /**
         * Reads [key] from the receipt of this envelope if it is [ResponseData], else returns [default].
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> Envelope?.read(default: T? = null, key: BundleKey<T> = MetaKeys.Default as BundleKey<T>): T? {
            // Any other envelope type, and also null, yields default.
            return if (this is ResponseData) {

                val entry = this.receipt?.let { BundleAccess.read(it, key) }
                // A missing receipt or a null read both fall through to default, so a null result
                // means neither the receipt nor default held a value.
                if (entry != null) {
                    entry
                } else {
                    default
                }

            } else {
                default
            }
        }


    }


}

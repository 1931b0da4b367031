package io.renbeza.client.meta.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleKey

/**
 * The keys of the header a request comes with: the [Request.OPTIONS] bundle and, in it, the
 * request options, those of every request and those of a [Request.Transaction].
 */
object BundleKeys {

    object Request {

        val OPTIONS: BundleKey<PersistableBundle> = KeyFactory.typedKey("options", null, PersistableBundle::class.java)

        /** The locale of the request, as a language tag such as "da-DK". */
        val LOCALE: BundleKey<String> = KeyFactory.typedKey("locale", null, String::class.java)

        object Transaction {
            /** The locale of the transaction, as a language tag. */
            val LOCALE: BundleKey<String> = KeyFactory.typedKey("transactionLocale", null, String::class.java)
            val AMOUNT_ISO_CODES: BundleKey<Boolean> = KeyFactory.typedKey("amountIsoCodes", null, Boolean::class.java)
            val CARD_SELECTION: BundleKey<Boolean> = KeyFactory.typedKey("cardSelection", null, Boolean::class.java)
            /** The batch type code, see BatchType.Types.of. */
            val BATCH_TYPE: BundleKey<String> = KeyFactory.typedKey("batchType", null, String::class.java)
            /** Where the receipt is rendered, the Tier's name: LOCAL in this app, REMOTE in the Renbeza app. */
            val RECEIPT: BundleKey<String> = KeyFactory.typedKey("receipt", null, String::class.java)
        }
    }

}

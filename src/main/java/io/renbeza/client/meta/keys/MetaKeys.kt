package io.renbeza.client.meta.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleKey

/**
 * Keys inside the chunks of a reply: the [Result] bundle of the result chunk and the [Default]
 * entry of a receipt.
 */
object MetaKeys {

    val Result: BundleKey<PersistableBundle> = KeyFactory.typedKey("result", null, PersistableBundle::class.java)

    val Default: BundleKey<Any> = KeyFactory.typedKey("default", null, Any::class.java)

    /** The fields of the [Result] bundle. */
    object ResultFields {

        val TEXT: BundleKey<String> = KeyFactory.typedKey("text", null, String::class.java)

    }

}

/** The fields of the [MetaKeys.Result] bundle. */
fun resultFields(): MetaKeys.ResultFields = MetaKeys.ResultFields

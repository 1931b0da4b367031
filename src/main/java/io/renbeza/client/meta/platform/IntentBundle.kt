/*
 * Wraps a plain Bundle in the prefixed writer and copies its entries into an Intent's extras.
 */
package io.renbeza.client.meta.platform

import android.content.Intent
import android.os.Bundle
import io.renbeza.client.meta.logging2.Log2

class IntentBundle(bundle: Bundle? = null, prefix: String = "", log: Log2? = null) : PrefixedBundle<Bundle>(bundle, prefix, log) {

    override fun newBundle(): Bundle {
        return Bundle()
    }

    /**
     * Returns the same bundle after copying it into the intent; puts made later do not reach that
     * intent.
     */
    fun putInto(intent: Intent): Bundle {
        return bundle.also { bundle -> intent.putExtras(bundle) }
    }

}

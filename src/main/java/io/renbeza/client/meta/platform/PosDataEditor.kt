package io.renbeza.client.meta.platform

import android.os.PersistableBundle

/** Edits the POS data bundle of request options, one value a key. */
class PosDataEditor(bundle: PersistableBundle) : PrefixedBundle<PersistableBundle>(bundle) {

    override fun newBundle(): PersistableBundle = PersistableBundle()

    /** Puts [value] under [key]; null removes the entry. */
    operator fun set(key: String, value: Any?) {
        put(key, value)
    }

}

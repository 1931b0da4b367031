/*
 * Collects named values into one PersistableBundle, choosing the put call by each value's runtime
 * type. Maps, item sequences and appendable outputs recurse through fresh builders that share this
 * builder's type, and each is built into a nested bundle.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import java.util.Date

/**
 * Builds a [PersistableBundle]: plain values keep their type, dates become epoch milliseconds,
 * nested outputs, lists (keyed by index) and maps become nested bundles, anything else its text.
 */
class BundleOutput @JvmOverloads constructor(type: OutputType<PersistableBundle>? = null) : OutputBuilder<PersistableBundle>(type) {

    private val bundle = PersistableBundle()

    /**
     * Branch order matters: AidAppendable is tested before Output, so appendable outputs are
     * written from their field list rather than through toOutput. Map keys are stored by toString,
     * so keys 1 and "1" collide and the later one wins.
     */
    override fun put(name: String, value: Any?, alternate: Boolean) {
        when (value) {
            // A null value still creates the key, holding a null string.
            null -> bundle.putString(name, null)
            is String -> bundle.putString(name, value)
            is Boolean -> bundle.putBoolean(name, value)
            is Int, is Short, is Byte -> bundle.putInt(name, (value as Number).toInt())
            is Long -> bundle.putLong(name, value)
            is Double, is Float -> bundle.putDouble(name, (value as Number).toDouble())
            is PersistableBundle -> bundle.putPersistableBundle(name, value)
            is Date -> bundle.putLong(name, value.time)
            is Enum<*> -> bundle.putString(name, value.name)
            is AidAppendable -> bundle.putPersistableBundle(name, value.appendTo(BundleOutput(type), alternate, null).build())
            is Output -> bundle.putPersistableBundle(name, value.toOutput(localised(OutputTypes.BUNDLE), alternate))
            is Map<*, *> -> bundle.putPersistableBundle(name, BundleOutput(type).also { nested ->
                value.forEach { (k, v) -> nested.put(k.toString(), v, alternate) }
            }.build())
            else -> {
                // When itemsOf gives items, a value with items x and y becomes a nested bundle
                // keyed "0" and "1"; otherwise the value's text is stored.
                val items = itemsOf(value)
                if (items == null) bundle.putString(name, value.toString())
                else bundle.putPersistableBundle(name, BundleOutput(type).also { nested ->
                    items.forEachIndexed { i, v -> nested.put(i.toString(), v, alternate) }
                }.build())
            }
        }
    }

    /**
     * Returns the bundle being filled, not a copy.
     */
    override fun build(): PersistableBundle = bundle

}

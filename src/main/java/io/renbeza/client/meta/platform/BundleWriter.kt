/*
 * Writes one value into an Android bundle under a prefixed name, picking the typed put call from
 * the value's runtime type, and removes the entry for null. Types that both bundle kinds hold are
 * tried first, then types only one kind holds; any other value is skipped and reported through the
 * optional log.
 */
package io.renbeza.client.meta.platform

import android.os.BaseBundle
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import io.renbeza.client.meta.logging2.Log2
import java.io.Serializable

/** Writes values of any bundle type into bundles. */
object BundleWriter {

    /**
     * Puts [value] under [prefix] followed by [key]; null removes the entry. A value the bundle
     * cannot hold is left out and reported to [log].
     */
    @Suppress("UNCHECKED_CAST")
    fun write(log: Log2?, prefix: String, key: String, value: Any?, bundle: BaseBundle) {
        // The full entry name, e.g. prefix "pos." and key "id" give "pos.id".
        val name = prefix + key
        when {
            value == null -> bundle.remove(name)
            value is Int -> bundle.putInt(name, value)
            value is Long -> bundle.putLong(name, value)
            value is Double -> bundle.putDouble(name, value)
            value is Boolean -> bundle.putBoolean(name, value)
            value is String -> bundle.putString(name, value)
            value is IntArray -> bundle.putIntArray(name, value)
            value is LongArray -> bundle.putLongArray(name, value)
            value is DoubleArray -> bundle.putDoubleArray(name, value)
            value is BooleanArray -> bundle.putBooleanArray(name, value)
            // Only arrays whose runtime element type is String match; an Array<Any> holding
            // strings goes on to the later branches.
            value is Array<*> && value.isArrayOf<String>() -> bundle.putStringArray(name, value as Array<String>)
            // In a plain Bundle a PersistableBundle value skips this branch and is put by the
            // Parcelable branch below.
            bundle is PersistableBundle && value is PersistableBundle -> bundle.putPersistableBundle(name, value)
            // Branch order matters: a String is also a CharSequence and Serializable, but the
            // putString branch above takes it first.
            bundle is Bundle && value is CharSequence -> bundle.putCharSequence(name, value)
            bundle is Bundle && value is Parcelable -> bundle.putParcelable(name, value)
            bundle is Bundle && value is Serializable -> bundle.putSerializable(name, value)
            else -> log?.log(5, "Not a bundle value: %s = %s", name, value)
        }
    }

}

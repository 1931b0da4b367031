package io.renbeza.client.meta.protocol

import android.os.BaseBundle
import android.os.PersistableBundle

/**
 * Typed reads and writes of [BundleKey] entries.
 */
object BundleAccess {

    /**
     * Returns the value under [key], or null when it is missing or not of the key's type (a
     * primitive key type matches its boxed value).
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun <T> read(bundle: BaseBundle, key: BundleKey<T>): T? {
        val value = bundle.get(key.key) ?: return null
        return if ((key.type as Class<Any>).kotlin.javaObjectType.isInstance(value)) value as T else null
    }

    /**
     * Puts [value] under [key]; null removes the entry. A type a PersistableBundle cannot hold
     * throws SerializeException.
     */
    @Suppress("UNCHECKED_CAST")
    fun write(bundle: PersistableBundle, key: BundleKey<*>, value: Any?) {
        val name = key.key
        when (value) {
            null -> bundle.remove(name)
            is Int -> bundle.putInt(name, value)
            is Long -> bundle.putLong(name, value)
            is Double -> bundle.putDouble(name, value)
            is Boolean -> bundle.putBoolean(name, value)
            is String -> bundle.putString(name, value)
            is PersistableBundle -> bundle.putPersistableBundle(name, value)
            is IntArray -> bundle.putIntArray(name, value)
            is LongArray -> bundle.putLongArray(name, value)
            is DoubleArray -> bundle.putDoubleArray(name, value)
            is BooleanArray -> bundle.putBooleanArray(name, value)
            is Array<*> -> if (value.isArrayOf<String>()) bundle.putStringArray(name, value as Array<String>)
                else throw SerializeException("$key: ${value.javaClass.name}")
            else -> throw SerializeException("$key: ${value.javaClass.name}")
        }
    }

}

/** Reads [key] from this bundle, see [BundleAccess.read]. */
fun <T> PersistableBundle.get(key: BundleKey<T>): T? = BundleAccess.read(this, key)

/** Writes [value] under [key] in this bundle, see [BundleAccess.write]. */
fun <T> PersistableBundle.put(key: BundleKey<T>, value: T?) = BundleAccess.write(this, key, value)

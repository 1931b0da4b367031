/*
 * Creates typed bundle keys: a numeric key becomes its decimal text, and a given set records each
 * key name so that a repeated name fails.
 */
package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.BundleKey

internal object KeyFactory {

    fun <T> typedKey(key: Int, map: MutableSet<String>?, type: Class<T>): BundleKey<T> {

        return typedKey(key.toString(), map, type)

    }

    fun <T> typedKey(key: String, map: MutableSet<String>?, type: Class<T>): BundleKey<T> {

        if (map != null) {
            // When the key is already in the set, error throws an IllegalStateException naming the
            // key and the set, and no key is created.
            if (!map.add(key)) {
                val message = "$key != $map"
                error(message)
            }
        }

        return TypedKey(key, type)

    }

    fun stringKey(key: Int, map: MutableSet<String>?): BundleKey<String> {

        return typedKey(key, map, String::class.java)

    }

}

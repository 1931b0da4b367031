package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.BundleKey

internal object KeyFactory2 {

    fun <T> registerKey(key: Int, map: MutableSet<String>?, type: Class<T>): BundleKey<T> {

        // Int keys are stored as their decimal text, e.g. 42 becomes "42".
        return registerKey(key.toString(), map, type)

    }

    fun <T> registerKey(key: String, map: MutableSet<String>?, type: Class<T>): BundleKey<T> {

        // With a set given, each name may be registered once; a repeat throws
        // IllegalStateException naming the key and the set.
        if (map != null) {
            if (!map.add(key)) {
                val message = "$key != $map"
                error(message)
            }
        }

        return TypedKey(key, type)

    }

    fun createStringKey(key: Int, map: MutableSet<String>?): BundleKey<String> {

        return registerKey(key, map, String::class.java)

    }

}

package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.BundleKey

/**
 * Represents a key to get or set a typed value in/on a bundle.
 */
internal data class TypedKey<T>(
    override val key: String,
    override val type: Class<T>
) : BundleKey<T> {

    /**
     * Returns the bare name, so the type is lost in logs. Equality still compares both key and
     * type.
     */
    override fun toString(): String {
        return key
    }

}

package io.renbeza.client.meta.protocol

/**
 * Names a typed entry of a bundle: the entry is stored under [key] and holds a value of [type].
 */
interface BundleKey<T> {

    val key: String

    val type: Class<T>

}

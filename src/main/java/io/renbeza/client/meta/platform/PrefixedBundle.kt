/*
 * Holds a bundle, creating one with newBundle when none is given. Every put goes through
 * BundleWriter together with the stored prefix and optional log, and returns this for chaining.
 */
package io.renbeza.client.meta.platform

import android.os.BaseBundle
import io.renbeza.client.meta.logging2.Log2

abstract class PrefixedBundle<B : BaseBundle>(bundle: B? = null, private val prefix: String = "", private val log: Log2? = null) {

    val bundle: B = bundle ?: newBundle()

    abstract fun newBundle(): B

    // PUT

    fun put(key: Int, value: Any?): PrefixedBundle<B> = put(key.toString(), value)

    fun put(key: String, value: Any?): PrefixedBundle<B> = apply {
        BundleWriter.write(log, prefix, key, value, bundle)
    }

    override fun toString(): String {
        return "${bundle}"
    }

}

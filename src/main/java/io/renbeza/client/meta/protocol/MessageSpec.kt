package io.renbeza.client.meta.protocol

import android.os.PersistableBundle

/**
 * The chunks a message [format] carries: all of [allKeys], with [defaultKey] as the main chunk.
 * Iterating yields the chunk keys.
 */
interface MessageSpec : Iterable<BundleKey<PersistableBundle>> {

    val format: Int

    val defaultKey: BundleKey<PersistableBundle>

    val allKeys: Set<BundleKey<PersistableBundle>>

    override fun iterator(): Iterator<BundleKey<PersistableBundle>> = allKeys.iterator()

}

/*
 * Exposes a versioned set of modules keyed by int ids; iterating yields moduleIds, and get looks
 * up each module's message ids.
 */
package io.renbeza.client.meta.protocol

import android.os.PersistableBundle
import io.renbeza.client.meta.keys.MessageIdCollection

interface ModuleRegistry : Iterable<Int> {

  val moduleCount: Int
  fun readKeys(key: BundleKey<PersistableBundle>): Set<String>
  fun get(module: Int): MessageIdCollection?

  val version: Int

  override fun iterator() = moduleIds.iterator()
  val moduleIds: Set<Int>

}

package io.renbeza.client.meta.dispatch

import io.renbeza.client.Output

/**
 * An [Output] that appends its fields to any [OutputBuilder], so the one field list gives its
 * bundle, CSV and JSON forms, and it nests as a field of other outputs.
 */
interface AidAppendable : Output {

    fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T>

}

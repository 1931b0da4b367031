package io.renbeza.client.meta.dispatch

/**
 * A participant of the dispatch that can be disposed, after which it takes no more callbacks.
 */
interface DispatchListener {

    val disposed: Boolean

    /** Disposes this; [clear] also drops what it still holds. */
    fun dispose(clear: Boolean)

    fun dispose() = dispose(true)
}

package io.renbeza.client.meta.util

import io.renbeza.client.meta.dispatch.DispatchListener

/** Tells whether a participant of the dispatch (a request, a manager) has been disposed. */
object Disposal {

    /** True once [target] is disposed; [ifUnknown] for a target that cannot be disposed, or null. */
    fun isDisposed(target: Any?, ifUnknown: Boolean): Boolean = (target as? DispatchListener)?.disposed ?: ifUnknown

}

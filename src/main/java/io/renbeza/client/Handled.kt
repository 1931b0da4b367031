package io.renbeza.client

import android.os.Handler

/**
 * Indicates an object being an event callback. Interface methods are guaranteed to execute on the
 * thread specified using [.getHandler].
 */
interface Handled {
    /**
     * The handler to use for thread dispatch.
     *
     * @return The handler to use for thread dispatch, `null` to use a default handler.
     */
    val handler: Handler?
        get() = null

    /**
     * When threading naming is enabled is updates the thread name to indicate that it is executing
     * this event callback.
     *
     */
    val threadNaming: Boolean
        get() = true
}

/*
 * Labels a handler as its looper thread id, '=' and the handler itself, or null.
 */
package io.renbeza.client.samples

import android.os.Handler

private object HandlerLabel : (Handler?) -> String? {

    override fun invoke(handler: Handler?): String? {
        return handler?.let { "${it.looper.thread.id}=${it}" }
    }

}

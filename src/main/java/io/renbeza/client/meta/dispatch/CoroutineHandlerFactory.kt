/*
 * Builds a `CoroutineHandler` and returns it typed as a plain Android `Handler`.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

internal object CoroutineHandlerFactory {
    fun create(context: CoroutineContext, dispatcher: CoroutineDispatcher, name: String, tiedThread: Boolean): Handler {
        return CoroutineHandler(context, dispatcher, name, tiedThread)
    }
}

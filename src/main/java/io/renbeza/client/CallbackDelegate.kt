/*
 * Forwards an error to CallbackRegistry.dispatch together with this delegate; the single-argument
 * form passes false for ctor.
 */
package io.renbeza.client

import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.CallbackRegistry

@InternalRenbezaApi
open class CallbackDelegate {

    fun onErr(exception: Exception) {
        onErr(exception, false)
    }

    fun onErr(reason: Any, ctor: Boolean) {
        CallbackRegistry.dispatch(this, reason, ctor)
    }

}

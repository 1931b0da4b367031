package io.renbeza.client.meta.dispatch2

import android.os.RemoteException
import android.util.Log
import java.lang.reflect.Method

/**
 * A failure of a remote call, raised at [source] (an action or the call's reply target) in
 * [method]. It is recoverable when the other process could not be reached.
 */
class ExceptionState(
    message: String,
    val source: Any? = null,
    val method: Method? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    val isRecoverable: Boolean
        get() = cause is RemoteException

}

/** Handles the failures of remote calls. */
interface ExceptionHandler {

    /** By default the failure in [scope] is written to the Android log. */
    fun onError(scope: Any, ae: ExceptionState) {
        Log.e("renbeza", "$scope: ${ae.message}", ae)
    }

}

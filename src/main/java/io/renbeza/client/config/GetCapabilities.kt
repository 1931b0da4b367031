package io.renbeza.client.config

import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.launch
import io.renbeza.client.meta.dispatch.toCallString
import kotlin.jvm.JvmStatic

/**
 * Config action to get the [Capabilities], called via its [Caller].
 */
@Require(privileges = [Privileges.CONFIG])
interface GetCapabilities : ConfigAction<Capabilities> {

    /**
     * Gets the capabilities as a [Capabilities] instance.
     */
    companion object Caller : Action.Caller {

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @HandledThread callback: CallerCallback<Capabilities>
        ) = call(manager, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param requestCode Number to identify your request.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                requestCode: Long?,
                @HandledThread callback: CallerCallback<Capabilities>
        ): Boolean = manager.launch(requestCode,

                object : GetCapabilities,
                        RequestHandlerOnRequest {

                    // Hands the launched request and the callback to ClientUtil. The callback
                    // itself is invoked only from onSuccess or onFailure below.
                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    // Success passes the result with a null failure, so callers tell the outcomes
                    // apart by which argument is non-null.
                    override fun onSuccess(request: Request, result: Capabilities) {
                        callback.invoke(result, null)
                    }

                    // Failure passes a null result. The request may be null here, so it is not
                    // forwarded to the callback.
                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        callback.invoke(null, failure)
                    }

                    // requestCode is the value captured from call. It is null when the
                    // two-argument overload was used.
                    override fun toString(): String {
                        return toCallString("GetCapabilities.call", requestCode)
                    }
                })
    }
}

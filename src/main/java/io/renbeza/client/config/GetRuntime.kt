package io.renbeza.client.config

import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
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
 * Config action to get the runtime as a [List] of [String], called via its [Caller].
 */
@Require(privileges = [Privileges.CONFIG])
interface GetRuntime : ConfigAction<List<String>> {

    /**
     * Gets the runtime as a [List] of [String].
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
                @HandledThread callback: CallerCallback<List<String>>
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
                @HandledThread callback: CallerCallback<List<String>>
        ): Boolean = manager.launch(requestCode,
                object : GetRuntime,
                        RequestHandlerOnRequest {

                    // Same pattern as the other config actions. ClientUtil receives the request,
                    // and the callback is left for the outcome handlers.
                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    // The list is forwarded to the callback as given, paired with a null failure.
                    override fun onSuccess(request: Request, result: List<String>) {
                        callback.invoke(result, null)
                    }

                    // The callback gets a null result. The manager and the possibly null request
                    // are not passed on.
                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        callback.invoke(null, failure)
                    }

                    // The description carries only the call name and requestCode, because this
                    // action has no further parameters.
                    override fun toString(): String {
                        return toCallString("GetRuntime.call", requestCode)
                    }
                })
    }
}

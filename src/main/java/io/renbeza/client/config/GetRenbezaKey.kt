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
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.launch
import io.renbeza.client.meta.dispatch.toCallString
import kotlin.jvm.JvmStatic

/**
 * Config action to get a [RenbezaKey], called via its [Caller].
 */
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
interface GetRenbezaKey : ConfigAction<RenbezaKey> {

    /**
     * The type of key to get, [RenbezaKeyTypes.PASSWORD] by default.
     */
    val type: RenbezaKeyType
        get() = RenbezaKeyTypes.PASSWORD

    /**
     * Gets a [RenbezaKey].
     */
    companion object Caller : Action.Caller {

        /**
         * Launches the action on [manager] for a [RenbezaKeyTypes.PASSWORD] key.
         *
         * @param manager Manager to launch the action on.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @HandledThread callback: CallerCallback<RenbezaKey>
        ) = call(manager, RenbezaKeyTypes.PASSWORD, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param type Determines the type of key to get. See [RenbezaKeyTypes].
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                type: RenbezaKeyType,
                @HandledThread callback: CallerCallback<RenbezaKey>
        ) = call(manager, type, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param type Determines the type of key to get. See [RenbezaKeyTypes].
         * @param requestCode Number to identify your request.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                type: RenbezaKeyType,
                requestCode: Long?,
                @HandledThread callback: CallerCallback<RenbezaKey>
        ): Boolean = manager.launch(requestCode,
                object : GetRenbezaKey,
                        RequestHandlerOnRequest {

                    // Overrides the interface default with the type passed to call. The shorter
                    // overloads pass PASSWORD explicitly, so every launched action carries a
                    // concrete type, and the getter default is never relied on here.
                    override val type: RenbezaKeyType = type

                    // ClientUtil receives the request together with the callback. The key result
                    // itself only arrives through onSuccess.
                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    // The key is handed to the callback with a null failure, exactly once per
                    // successful outcome.
                    override fun onSuccess(request: Request, result: RenbezaKey) {
                        callback.invoke(result, null)
                    }

                    // On failure the callback receives a null key. A missing request does not
                    // change this path.
                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        callback.invoke(null, failure)
                    }

                    // type is non-null, so unlike the optional extras of other config actions it
                    // is always part of the description.
                    override fun toString(): String {
                        return toCallString("GetRenbezaKey.call", requestCode, "type: $type")
                    }
                })
    }
}

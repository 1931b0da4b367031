/*
 * Declares an action that asks for configuration from inside the Renbeza application, plus a
 * companion that launches it. `call` passes RequestLauncher one anonymous object that is both the
 * action and its callback, and it forwards request, success, abort and failure events to the
 * caller's CallerCallback. Success reports the Store with a null failure, and failure reports null
 * with the Failure. The launch lambda sets the app locale on the options only when one is given.
 */
package io.renbeza.client.config

import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.RequestLauncher
import io.renbeza.client.meta.dispatch.AwaitCallback
import io.renbeza.client.meta.dispatch.describe
import java.util.Locale

/**
 * Action requesting configuration from within the Renbeza application.
 */
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
interface ConfigureAtRenbeza : ConfigAction<Store>, MustRemainInBackground<Store> {

    companion object Caller : Action.Caller {

        /**
         * JvmOverloads gives Java callers overloads that omit the trailing defaulted parameters.
         * The result is whatever RequestLauncher.launch returns, so it may be null.
         */
        @JvmStatic
        @JvmOverloads
        @WorkerThread
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(
            manager: ConfigManager,
            locale: Locale? = null,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Store>
        ): Request? =
            RequestLauncher.launch(manager, requestCode, process, object : AwaitCallback<Store>(), ConfigureAtRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {
                override fun onRequest(request: Request) = callback.onRequest(request)
                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) =
                    callback.onAbort(request, aborted, failure, awaitedResponse)

                // The description includes requestCode, which is null when the caller gave none.
                override fun toString(): String =
                    describe("ConfigureAtRenbeza.call", requestCode)

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The AwaitCallback handling runs first, and only then is the caller told of
                    // the failure.
                    super<AwaitCallback>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }
            }) { _, options ->
                // Applies the requested locale, if any, to the launched Renbeza activity.
                if (locale != null) {
                    options.appLocale = locale
                }
            }

    }

    /**
     * This getter gives null unless an implementer overrides it.
     */
    val query: String?
        get() = null

}

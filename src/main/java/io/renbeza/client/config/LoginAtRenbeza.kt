/*
 * Logging in at Renbeza goes through a chain of `call` overloads that set defaults as they go:
 * `force` false, locale null, process `BLOCKING_UNTIL_REQUEST_WITH_PROCESS` and request code null.
 * The last overload passes the manager, request code, process and an anonymous handler to
 * `RequestLauncher.launch`, and returns the `Request?` it gives back. The handler extends
 * `ActionBase` and sends abort, request, success and failure events to the caller's callback. The
 * options lambda sets the app locale only when one is given, and these overloads are marked to run
 * on a worker thread.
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
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.ActionBase
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.actions.RequestLauncher

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * Only LOGIN is required, while LaunchRenbeza also needs CONFIG. The action must also stay in the
 * background through MustRemainInBackground.
 */
@Require(privileges = [Privileges.LOGIN])
public interface LoginAtRenbeza : ConfigAction<Boolean>, MustRemainInBackground<Boolean> {

    /**
     * Each overload returns whatever `RequestLauncher.launch` yields, so a null `Request` comes
     * from the launcher and is not created here.
     */
    public companion object Caller : Action.Caller {

        /**
         * Logs in at Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        @WorkerThread
        public fun call(manager: ConfigManager, @HandledThread callback: CallerCallback<Boolean>): Request? =
            call(manager, false, callback)

        /**
         * Logs in at Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        @WorkerThread
        public fun call(manager: ConfigManager, force: Boolean, @HandledThread callback: CallerCallback<Boolean>): Request? =
            call(manager, force, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, callback)

        /**
         * Logs in at Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        @WorkerThread
        public fun call(
            manager: ConfigManager,
            force: Boolean,
            locale: Locale?,
            process: Action.Caller.Process,
            @HandledThread callback: CallerCallback<Boolean>
        ): Request? =
            call(manager, force, locale, process, null, callback)

        /**
         * Logs in at Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        @WorkerThread
        public fun call(
            manager: ConfigManager,
            force: Boolean,
            locale: Locale?,
            @HandledThread callback: CallerCallback<Boolean>
        ): Request? =
            call(manager, force, locale, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, callback)

        /**
         * Logs in at Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        @WorkerThread
        public fun call(
            manager: ConfigManager,
            force: Boolean,
            locale: Locale?,
            process: Action.Caller.Process,
            requestCode: Long?,
            @HandledThread callback: CallerCallback<Boolean>
        ): Request? =
            RequestLauncher.launch(
                manager,
                requestCode,
                process,
                object :

                    ActionBase(),
                    LoginAtRenbeza,
                    RequestHandlerOnRequest,
                    RequestHandlerOnAbort

                {

                    // Carries the caller's flag in place of the interface default of false, so
                    // calls made without `force` send false.
                    override val force: Boolean =
                        force

                    // All four abort values pass unchanged to the callback's `onAbort` extension,
                    // and this path does not call the callback's `(result, failure)` form.
                    override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
                        callback.onAbort(request, aborted, failure, awaitedResponse)
                    }

                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    // A success reaches the callback as `(result, null)`, matching how
                    // `LaunchRenbeza` reports it.
                    override fun onSuccess(request: Request, result: Boolean) {
                        callback(result, null)
                    }

                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        // The `ActionBase` failure handling runs before the callback hears of the
                        // failure, so moving this line changes the order the two happen in.
                        super<ActionBase>.onFailure(manager, request, failure)
                        // The callback receives a null result with the failure, and the manager
                        // and request are not passed on.
                        callback(null, failure)
                    }

                    // Unlike LaunchRenbeza, the description has only the call name and request
                    // code, with no action text.
                    override fun toString(): String =
                        Await.describe(this, "LoginAtRenbeza.call", requestCode)

                },
                options = { _, requestOptions -> locale?.let { requestOptions.setAppLocale(it) } }
            )

    }

    /**
     * The default getter returns false, and only the handler built in `call` can return true.
     */
    public val force: Boolean
        get() = false

}

/*
 * Launching Renbeza goes through a chain of `call` overloads, where each one fills the next
 * missing argument with null and passes on to the six-argument form. That form builds one
 * anonymous handler that serves as both the `LaunchRenbeza` action and its request listener. It
 * then gives this handler, the request code and an options builder to `Await.of(manager).await`,
 * and returns that Boolean unchanged. Request, success and failure events reach the caller's
 * single callback, with a success passed as `(result, null)` and a failure as `(null, failure)`.
 */
package io.renbeza.client.config

import io.renbeza.client.onRequest
import android.os.PersistableBundle

import androidx.annotation.AnyThread

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.Await

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * The interface and every `call` overload carry the same privilege list, so a change here has to
 * be repeated on each overload to keep them matching.
 */
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
public interface LaunchRenbeza : ConfigAction<Boolean> {

    public companion object Caller : Action.Caller {

        /**
         * Launches Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         * - [Privileges.CONFIG]
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        public fun call(manager: ConfigManager, @HandledThread callback: CallerCallback<Boolean>): Boolean =
            call(manager, null, callback)

        /**
         * Launches Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         * - [Privileges.CONFIG]
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        public fun call(manager: ConfigManager, locale: Locale?, @HandledThread callback: CallerCallback<Boolean>): Boolean =
            call(manager, locale, null, callback)

        /**
         * Launches Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         * - [Privileges.CONFIG]
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        public fun call(
            manager: ConfigManager,
            locale: Locale?,
            action: String?,
            @HandledThread callback: CallerCallback<Boolean>
        ): Boolean =
            call(manager, locale, action, null, callback)

        /**
         * Launches Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         * - [Privileges.CONFIG]
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        public fun call(
            manager: ConfigManager,
            locale: Locale?,
            action: String?,
            posData: PersistableBundle?,
            @HandledThread callback: CallerCallback<Boolean>
        ): Boolean =
            call(manager, locale, action, posData, null, callback)

        /**
         * Launches Renbeza.
         *
         * Permissions:
         * - [Privileges.LOGIN]
         * - [Privileges.CONFIG]
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        public fun call(
            manager: ConfigManager,
            locale: Locale?,
            action: String?,
            posData: PersistableBundle?,
            requestCode: Long?,
            @HandledThread callback: CallerCallback<Boolean>
        ): Boolean {

            // A single object acts as both the action and the handler for its events, so `await`
            // receives the action and its listener as one value.
            val launchAction = object : LaunchRenbeza, RequestHandlerOnRequest {

                // Replaces the interface default of null with the caller's `action` argument,
                // which may itself still be null.
                override val action: String? =
                    action

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                // The manager and request are dropped, and the callback receives only the failure,
                // paired with a null result.
                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    callback(null, failure)
                }

                override fun onSuccess(request: Request, result: Boolean) {
                    callback(result, null)
                }

                // The action text is added only when `action` is non-null, so an action of "x"
                // adds "action: 'x'", while null passes null to `describe`.
                override fun toString(): String =
                    Await.describe(this, "LaunchRenbeza.call", requestCode, action?.let { "action: '$it'" })

            }

            // Only the given locale and POS data are applied to the request options.
            val options = RequestHandlerOnRequestOptions { _, requestOptions ->
                locale?.let { requestOptions.setAppLocale(it) }
                // A null `posData` leaves the options' existing POS data untouched rather than
                // clearing it.
                posData?.let { requestOptions.posData = it }
            }

            // The same `requestCode` is also used in the handler's `toString`, so the description
            // matches the awaited request.
            return Await.of(manager).await(launchAction, requestCode, options)

        }

    }

    /**
     * The default getter returns null, and only the handler built in `call` supplies a different
     * value.
     */
    public val action: String?
        get() = null

}

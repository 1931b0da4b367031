package io.renbeza.client.config

import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.launch
import io.renbeza.client.meta.dispatch.PagedRequest
import io.renbeza.client.meta.dispatch.toCallString
import kotlin.jvm.JvmStatic

/**
 * Config action to get a [List] of [Store], called via its [Caller].
 */
@Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
interface GetStores : ConfigAction<List<Store>> {

    /**
     * Textual search query for the stores you are interested in, if specified.
     */
    val query: String?
        get() = null

    /**
     * Whether the stores to get are linked, if specified.
     */
    val linked: Boolean?
        get() = null

    /**
     * Gets store information as a [List] of [Store].
     */
    companion object Caller : Action.Caller {

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @HandledThread callback: CallerCallback<List<Store>>
        ) = call(manager, null, null, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param query Search query for the stores.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                query: String?,
                @HandledThread callback: CallerCallback<List<Store>>
        ) = call(manager, query, null, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param query Search query for the stores.
         * @param linked Whether the stores to get are linked.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                query: String?,
                linked: Boolean?,
                @HandledThread callback: CallerCallback<List<Store>>
        ) = call(manager, query, linked, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param query Search query for the stores.
         * @param linked Whether the stores to get are linked.
         * @param requestCode Number to identify your request.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                query: String?,
                linked: Boolean?,
                requestCode: Long?,
                @HandledThread callback: CallerCallback<List<Store>>
        ) = manager.launch(requestCode,
                object : GetStores, PagedRequest<Store>(callback) {

                    // Null means no query was given, the same as the interface default.
                    override val query: String? = query

                    // Null leaves linked unspecified, which is distinct from false.
                    override val linked: Boolean? = linked

                    // PagedRequest, built with the callback, gets the request first, then
                    // ClientUtil. onSuccess is not overridden, so results reach the callback only
                    // through PagedRequest.
                    override fun onRequest(request: Request) {
                        super.onRequest(request)
                        callback.onRequest(request)
                    }

                    // Only delegates to super. Unlike the other config actions, nothing here
                    // invokes the callback directly, so failure delivery rests entirely with
                    // PagedRequest.
                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        super<PagedRequest>.onFailure(manager, request, failure)
                    }

                    // Uses the overridden properties, so the description reflects the values the
                    // launched action carries.
                    override fun toString(): String {
                        // Only one extra is shown: query when non-null, otherwise linked. If both
                        // are set, linked is left out of the description.
                        return toCallString("GetStores.call", requestCode, this.query?.let { "query: '$it'" } ?: this.linked?.let { "linked: $it" })
                    }
                })
    }
}

package io.renbeza.client.config

import io.renbeza.client.ifAvailable
import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.launch
import io.renbeza.client.meta.dispatch.toCallString
import kotlin.jvm.JvmStatic

/**
 * Config action to get store information as a [Store] instance, called via its [Caller].
 */
@Require(privileges = [Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
interface GetStore : ConfigAction<Store> {

    /**
     * The store id of the store, if specified.
     */
    val storeId: Long?
        get() = null

    /**
     * The acquirer store id of the store, if specified.
     */
    @Deprecated("To be removed.")
    val acquirerStoreId: String?
        get() = null

    /**
     * The store reference of the store to get, if specified.
     */
    val storeReference: StoreReference<*>?
        get() = null

    /**
     * Gets store information as a [Store] instance.
     */
    companion object Caller : Action.Caller {

        /**
         * Launches the action on [manager] without a store reference.
         *
         * @param manager Manager to launch the action on.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @HandledThread callback: CallerCallback<Store>
        ) = call(manager, null, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param storeReference The store reference to get the store information of.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeReference: StoreReference<*>?,
                @HandledThread callback: CallerCallback<Store>
        ) = call(manager, storeReference, null, callback)

        /**
         * Launches the action on [manager].
         *
         * @param manager Manager to launch the action on.
         * @param storeReference The store reference to get the store information of.
         * @param requestCode Number to identify your request.
         * @param callback Invoked with the result or the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeReference: StoreReference<*>?,
                requestCode: Long?,
                @HandledThread callback: CallerCallback<Store>
        ): Boolean = manager.launch(requestCode,
                object : GetStore,
                        RequestHandlerOnRequest {

                    // Null keeps the meaning of the interface default: no store reference. storeId
                    // and acquirerStoreId are never overridden here, so they stay null for every
                    // action launched by this caller. The deprecated overload folds them into this
                    // reference instead, preferring acquirerStoreId when ClientUtil.ifAvailable
                    // yields a value.
                    override val storeReference: StoreReference<*>? = storeReference

                    // The request is handed to ClientUtil with the callback before any outcome can
                    // be delivered.
                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    // A successful call passes the store with a null failure.
                    override fun onSuccess(request: Request, result: Store) {
                        callback.invoke(result, null)
                    }

                    // The callback gets a null store and the failure. The request, possibly null,
                    // is dropped.
                    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                        callback.invoke(null, failure)
                    }

                    // Reads this.storeReference rather than the parameter, so the description
                    // matches what the action actually carries.
                    override fun toString(): String {
                        // When storeReference is null the extra is passed as null. It is otherwise
                        // rendered with toString(true).
                        return toCallString("GetStore.call", requestCode, this.storeReference?.let { "store-reference: '${it.toString(true)}'" })
                    }
                })

        /**
         * Converts [acquirerStoreId], or else [storeId], to a [StoreReference] and gets that store.
         */
        @Deprecated("To be removed.")
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @AnyThread
        fun call(
                manager: ConfigManager,
                @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) acquirerStoreId: String? = null,
                @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeId: Long? = null,
                requestCode: Long? = null,
                @HandledThread callback: CallerCallback<Store>
        ) = call(manager, (acquirerStoreId.ifAvailable { acquirerStoreIdReferenceOf(it) }
                ?: storeId?.let { storeIdReferenceOf(it) }), requestCode, callback)

    }
}

/*
 * Configures the client against a store under the CONFIG_ADMIN privilege, with the companion
 * Caller offering several call overloads. Each overload hands launch the manager, request code and
 * process mode along with an anonymous ActionHandler<Store>. That handler forwards onRequest to
 * the caller's callback. It answers onStore either by delegating to a supplied
 * ConfigureRenbezaOnStore or by responding at once with a fixed store reference or Store. It ends
 * by calling callback.invoke with either the result or the failure. The deprecated
 * acquirer-store-id overload wraps the id into a reference and delegates to the reference overload
 * with no partner terminal id.
 */
package io.renbeza.client.config

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.launch
import io.renbeza.client.meta.dispatch.ActionHandler
import io.renbeza.client.meta.dispatch.describeAction
import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import io.renbeza.client.supportedAction

/**
 * Every call overload in the companion repeats this same privilege requirement.
 */
@Require(privileges = [Privileges.CONFIG_ADMIN])
interface ConfigureRenbeza :
    ConfigAction<Store>,
    ProcessingAction<Store>,
    ConfigureRenbezaOnStore
{

    /** Query identifying the store to configure, if any. */
    val query: String? get() = null

    // The response callback may be invoked from any thread, while onStore itself runs on the
    // handled thread.
    @HandledThread
    override fun onStore(request: Request, stores: List<Store>, @AnyThread response: ConfigureRenbezaOnStoreCallback)


    // ---


    companion object Caller : Action.Caller {

        // Lets an external ConfigureRenbezaOnStore pick from the offered stores; this is the only
        // overload that passes a timeout to launch.
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic @JvmOverloads @WorkerThread
        fun call(
            manager: ConfigManager,
            onStore: ConfigureRenbezaOnStore,
            query: String? = null,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            timeout: Long? = null,
            @HandledThread callback: CallerCallback<Store>,
        ): Request? = launch(
            manager, requestCode, process, object : ActionHandler<Store>(),
            ConfigureRenbeza, RequestHandlerOnRequest {

                // The query is kept exactly as given, including null when the caller omits it.
                override val query: String? = query

                override fun onRequest(request: Request) = callback.onRequest(request)

                override fun onStore(
                    request: Request,
                    stores: List<Store>,
                    response: ConfigureRenbezaOnStoreCallback,
                ) = onStore.onStore(request, stores, response)

                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
                // Runs the base ActionHandler failure handling first, then reports the failure to
                // the caller with a null result.
                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = super<ActionHandler>.onFailure(manager, request, failure).also { callback.invoke(null, failure) }

                // The query appears in the description only when non-null, e.g. query abc gives
                // the detail query: 'abc'; otherwise null is passed as the detail.
                override fun toString() =
                    describeAction(this, "ConfigureRenbeza.call", requestCode, this.query?.let { "query: '$it'" })
            }, timeout = timeout)



        // ---


        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic @JvmOverloads @WorkerThread
        fun call(
            manager: ConfigManager,
            storeReference: StoreReference<*>,
            partnerTerminalId: String? = null,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Store>,
        ): Request? = launch(
            manager, requestCode, process, object : ActionHandler<Store>(),
            ConfigureRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort
        {

            // Only a String reference becomes the query; any other type of reference gives a null
            // query, though the reference itself is still sent in onStore.
            override val query: String? = storeReference.reference as? String

            override fun onRequest(request: Request) = callback.onRequest(request)

            // Only this overload forwards aborts to the caller; the other handlers do not
            // implement RequestHandlerOnAbort.
            override fun onAbort(
                request: Request,
                aborted: RequestHandlerOnAbort.Aborted,
                failure: Failure?,
                awaitedResponse: Action.Callback<*>?,
            ) = callback.onAbort(request, aborted, failure, awaitedResponse)

            // The offered stores are ignored and no chooser is consulted: the handler answers at
            // once with the fixed reference and the optional partner terminal id, discarding the
            // Boolean result.
            override fun onStore(
                request: Request,
                stores: List<Store>,
                response: ConfigureRenbezaOnStoreCallback,
            ) { response(request, storeReference, partnerTerminalId) }

            override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = super<ActionHandler>.onFailure(manager, request, failure).also { callback.invoke(null, failure) }

            override fun toString(): String {
                // The partner terminal suffix is empty when the id is null, e.g. id T1 gives
                // store-reference: '…'; partner-terminal-id: 'T1'.
                val reference = storeReference.toString(true)
                val partnerTerminal = partnerTerminalId?.let { "; partner-terminal-id: '$it'" } ?: ""
                return describeAction(this, "ConfigureRenbeza.call", requestCode, "store-reference: '$reference'$partnerTerminal")
            }})


        // ---


        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic @JvmOverloads @WorkerThread
        fun call(
            manager: ConfigManager,
            store: Store,
            partnerTerminalId: String? = null,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Store>,
        ): Request? = launch(
            manager, requestCode, process, object : ActionHandler<Store>(),
            ConfigureRenbeza, RequestHandlerOnRequest
        {

            // The store's acquirerStoreId serves as the query, so here the query is non-null.
            override val query: String = store.acquirerStoreId

            override fun onRequest(request: Request) {
                // Whenever the supported action level is anything but FULL, the request options
                // are set to PARTIAL compatibility before the caller sees the request.
                if (request.supportedAction() != ClientCompatibility.FULL) request.options.compatibility = ClientCompatibility.PARTIAL
                callback.onRequest(request)
            }

            // Answers with the given Store object itself rather than a reference, ignoring the
            // offered list.
            override fun onStore(
                request: Request,
                stores: List<Store>,
                response: ConfigureRenbezaOnStoreCallback
            ) { response(request, store, partnerTerminalId) }

            override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
            // The failure path matches the other overloads: base handling first, then
            // callback.invoke(null, failure).
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = super<ActionHandler>.onFailure(manager, request, failure).also { callback.invoke(null, failure) }

            override fun toString(): String {
                val partnerTerminal = partnerTerminalId?.let { "; partner-terminal-id: '$it'" } ?: ""
                // The store is rendered through its own toString, followed by the optional partner
                // terminal suffix.
                return describeAction(this, "ConfigureRenbeza.call", requestCode, "store: $store$partnerTerminal")
            }
        })


        // ---


        @Deprecated("")
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic @JvmOverloads @WorkerThread
        fun call(
            manager: ConfigManager,
            acquirerStoreId: String,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Store>,
        ): Request? = call(
            manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode,
            callback)
    }
}

package io.renbeza.client.config

import androidx.annotation.AnyThread

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Store

/**
 * Each activation returns a Boolean. The two-argument StoreReference form is shorthand for a null
 * partner terminal id. Only the deprecated String form lacks the AnyThread marker.
 */
interface ConfigureRenbezaOnStoreCallback : Action.ChunkableCallback<Store> {

    /**
     * Activates the [storeReference] without a partner terminal id
     *
     * @param request the request
     * @param storeReference the store reference
     */
    @AnyThread operator fun invoke(request: Request, storeReference: StoreReference<*>) =
        invoke(request, storeReference, null)


    /**
     * Activates the [storeReference] assigned with [partnerTerminalId]
     *
     * @param request the request
     * @param storeReference the store reference
     * @param partnerTerminalId the designated partner terminal id
     */
    @AnyThread operator fun invoke(request: Request, storeReference: StoreReference<*>, partnerTerminalId: String?): Boolean


    // ---


    /**
     * Activates the [store]
     *
     * @param request the request
     * @param store the store to activate
     * @param partnerTerminalId the designated partner terminal id
     */
    @AnyThread operator fun invoke(request: Request, store: Store, partnerTerminalId: String?): Boolean


    // ---


    /**
     * Activates the specified store identified by [acquirerStoreId]
     *
     * @param request the request
     * @param acquirerStoreId the acquirer store id
     */
    @Deprecated("")
    operator fun invoke(request: Request, acquirerStoreId: String): Boolean
}

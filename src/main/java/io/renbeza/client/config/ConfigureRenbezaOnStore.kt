package io.renbeza.client.config

import androidx.annotation.AnyThread

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread

/**
 * The caller implements this to pick a store. The response is marked AnyThread, so it may be
 * answered from a thread other than the one onStore runs on.
 */
interface ConfigureRenbezaOnStore : Action.AwaitingCallbackMethod {


    /**
     * Method invoked to determine what store/terminal to configure.
     *
     * Implementations can either choose to activate [stores.first()](List.first) or let users
     * pick a store from a list, or provide a custom [StoreReference]
     *
     * This method is not invoked if this action was initiated through [ConfigureRenbeza.call]
     * with a [StoreReference]
     *
     * @param request the request
     * @param stores the list of acquirer stores that can be activated
     * @param response the store/terminal to configure
     */
    @HandledThread
    fun onStore(request: Request, stores: List<Store>, @AnyThread response: ConfigureRenbezaOnStoreCallback)
}

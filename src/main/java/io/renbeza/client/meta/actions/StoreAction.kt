/*
 * Single-store lookup action: the store reference is the delegate's first argument and may be
 * null; failures are returned to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.DelegatingAction

class StoreAction(
	delegate: ActionDelegate
) : DelegatingAction<Store>(delegate), GetStore {

	/**
	 * Read once when the action is built; a null here is passed on as it is.
	 */
	override val storeReference: StoreReference<*>? = delegate.arg1(StoreReference::class.java)

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

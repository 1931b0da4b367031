/*
 * Store list action taking an optional query text as the delegate's first argument and an optional
 * linked flag as the second; failures go back to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ListAction

class StoresAction(
	delegate: ActionDelegate
) : ListAction<Store>(delegate), GetStores {

	override val query: String? = delegate.arg1(String::class.java)

	/**
	 * linked stays null rather than false when the second argument is missing.
	 */
	override val linked: Boolean? = delegate.arg2(Boolean::class.java)

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

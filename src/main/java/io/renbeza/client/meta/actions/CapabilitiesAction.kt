/*
 * Exposes the capabilities request as an action built on an ActionDelegate, with the result typed
 * as Capabilities.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.meta.dispatch.DelegatingAction

class CapabilitiesAction(
	delegate: ActionDelegate
) : DelegatingAction<Capabilities>(delegate), GetCapabilities {

	/**
	 * Failures are passed straight to the delegate, with the same manager, the request (which may
	 * be null) and the failure.
	 */
	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

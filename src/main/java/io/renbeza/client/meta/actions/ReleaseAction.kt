/*
 * Release action typed on Capabilities that reports progress updates and failures back through the
 * delegate. Whether updates are wanted is read from the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.meta.dispatch.DelegatingAction

class ReleaseAction(
	delegate: ActionDelegate
) : DelegatingAction<Capabilities>(delegate), ReleaseRenbeza {

	/**
	 * Read once when the action is built.
	 */
	override val processingUpdates: Boolean = delegate.processingUpdates

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

	override fun onProcessing(request: Request, update: String) {
		delegate.callOnProcessing(request, update)
	}

}

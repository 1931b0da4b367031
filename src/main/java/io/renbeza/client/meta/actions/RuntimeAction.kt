package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.meta.dispatch.ListAction

/**
 * List action over strings. Failures are passed straight to the delegate.
 */
class RuntimeAction(
	delegate: ActionDelegate
) : ListAction<String>(delegate), GetRuntime {

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

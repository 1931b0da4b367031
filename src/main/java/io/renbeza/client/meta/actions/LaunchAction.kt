/*
 * Launch action whose result is a Boolean; the optional action text is read from the delegate's
 * first argument when the action is built.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.meta.dispatch.DelegatingAction

class LaunchAction(
	delegate: ActionDelegate
) : DelegatingAction<Boolean>(delegate), LaunchRenbeza {

	override val action: String? = delegate.arg1(String::class.java)

	/**
	 * Failures go back to the delegate unchanged.
	 */
	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

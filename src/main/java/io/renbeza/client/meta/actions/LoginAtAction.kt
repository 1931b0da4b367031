/*
 * Login variant with a Boolean result; besides failures and progress it forwards results to the
 * delegate. The flags for updates, early result and force are all read from the delegate when the
 * action is built.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.meta.dispatch.DelegatingAction

class LoginAtAction(
	delegate: ActionDelegate
) : DelegatingAction<Boolean>(delegate), LoginAtRenbeza {

	override val processingUpdates: Boolean = delegate.processingUpdates

	override val earlyResult: Boolean = delegate.earlyResult

	/**
	 * A missing first argument means force is false.
	 */
	override val force: Boolean = delegate.arg1(Boolean::class.java) ?: false

	override fun onResult(request: Request, result: Boolean?, failure: Failure?) {
		delegate.callOnResult(request, result, failure)
	}

	override fun onProcessing(request: Request, update: String) {
		delegate.callOnProcessing(request, update)
	}

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

/*
 * Login action with a Boolean result that reads its settings from the delegate and forwards
 * failures and progress back to it. When credentials are needed, onCredentials dispatches the
 * state and key as one pair, together with the callback that will receive the credentials.
 */
package io.renbeza.client.meta.actions

import android.util.Pair

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.dispatch.DelegatingAction

class LoginAction(
	delegate: ActionDelegate
) : DelegatingAction<Boolean>(delegate), LoginRenbeza {

	override val processingUpdates: Boolean = delegate.processingUpdates

	/**
	 * force is false when the first argument is absent.
	 */
	override val force: Boolean = delegate.arg1(Boolean::class.java) ?: false

	override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
		// android.util.Pair bundles state and key into the single value handed to dispatch.
		dispatch(request, Pair(state, key), response)
	}

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

	override fun onProcessing(request: Request, update: String) {
		delegate.callOnProcessing(request, update)
	}

}

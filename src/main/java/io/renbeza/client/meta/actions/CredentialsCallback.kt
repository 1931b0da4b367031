/*
 * Receives credentials as a response callback and hands each delivered value to the ConfigManager
 * behind the dispatcher.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.protocol.MessageEnvelope

/**
 * Response type RenbezaCredentials, code 210 and a 60000 ms timeout are fixed here; the request
 * and callback come from the caller.
 */
class CredentialsCallback(
	request: ManagedRequest,
	callback: (ResponseCallback<RenbezaCredentials>, Request, MessageEnvelope?, RenbezaCredentials?, Any?, Boolean) -> Int
) : ResponseCallback<RenbezaCredentials>(RenbezaCredentials::class.java, 210, true, 60000L, request, callback), Action.Callback<RenbezaCredentials> {

	/**
	 * The dispatcher must be a ConfigManager; the delivered credentials are passed to its clobber
	 * method.
	 */
	override fun onDeliver(manager: RequestDispatcher<*>, value: RenbezaCredentials) {
		(manager as ConfigManager).clobber(value)
	}

}

/*
 * Key request action: the key type comes from the delegate's first argument, and failures are
 * returned to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.meta.dispatch.DelegatingAction
import io.renbeza.client.meta.bundle.Enums

class RenbezaKeyAction(
	delegate: ActionDelegate
) : DelegatingAction<RenbezaKey>(delegate), GetRenbezaKey {

	/**
	 * When the argument is absent, type falls back to whatever Enums.valueOf returns for
	 * "missing".
	 */
	override val type: RenbezaKeyType = delegate.arg1<RenbezaKeyType>(RenbezaKeyType::class.java, false) ?: Enums.valueOf("missing", RenbezaKeyType::class.java)

	override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
		delegate.callOnFailure(manager, request, failure)
	}

}

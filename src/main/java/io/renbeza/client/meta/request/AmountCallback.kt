/*
 * Binds a ResponseCallback to the Amount type with the fixed arguments 200 and 15000L, passes the
 * managed request and the six-argument callback function through unchanged, and also exposes the
 * object as an Action.Callback for amounts.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.protocol.MessageEnvelope

open class AmountCallback(request: ManagedRequest, callback: (ResponseCallback<Amount>, Request, MessageEnvelope?, Amount?, Any?, Boolean) -> Int)
    : ResponseCallback<Amount>(Amount::class.java, 200, timeout = 15000L, request = request, callback = callback), Action.Callback<Amount>

package io.renbeza.client.meta.request

import io.renbeza.client.Action
import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.impl.LoyaltyTokenImpl
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount

/**
 * The response to the amount request of a loyalty transaction: the amount the POS answers with,
 * or the failure, is handed to the dispatcher [callback] of the loyalty token [message], which
 * answers the Renbeza app. A missing amount fails (320/1000) unless the event [parameter] allows
 * null.
 */
internal class LoyaltyCallback(
    request: ManagedRequest,
    message: Envelope,
    callback: (ManagedRequest, Envelope, Any?, Any?, Any?, Any?, Boolean) -> Unit,
    parameter: ActionDescriptor.ActionParameter
) : AmountCallback(request, { _, _, _, amount, failure, dispose ->
    val missing = amount == null && failure == null && !parameter.allowsNull()
    val reason = failure as? ClientFailure ?: if (missing) ClientFailure(code = 320, detailedCode = 1000, message = "!amount") else null
    callback(request, message, true, amount, null, reason, dispose || reason != null)
    if (reason == null) 1 else 0
})

/**
 * Run on the thread of [request]: asks its loyalty transaction for the amount to charge for the
 * loyalty [token] of [message], to be answered through [response].
 */
internal class LoyaltyCallbackInvoker(
    private val request: ManagedRequest,
    private val token: LoyaltyTokenImpl,
    private val response: Action.Callback<Amount>,
    private val message: Envelope
) : () -> Unit {

    override fun invoke() {
        (request.action as LoyaltyTransactionOnAmount).onAmount(request, token, response)
    }

    override fun toString(): String = "onAmount(${message.id}: $token)"

}

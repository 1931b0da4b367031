/*
 * Drives a loyalty transaction for a fixed amount in the client's default currency, reporting each
 * callback with tag 3 and the handler as both the value and the handler. When asked for an amount
 * it answers with that fixed amount. On success or failure it starts the Thread held in x, so x
 * must hold an unstarted Thread before either callback fires.
 */
package io.renbeza.client.samples

import io.renbeza.client.domain.amountOf
import io.renbeza.client.defaultCurrency
import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.LoyaltyTransaction
import kotlin.jvm.internal.Ref

private class LoyaltyCallback(client: Client, private val report: (Int, String, Any?, String, Handler?) -> Unit, private val handler: Handler, private val x: Ref.ObjectRef<Any>) :
    LoyaltyTransaction,
    RequestHandler {

    override val amount: Amount
    override val processingUpdates: Boolean = true

    init {
        // The currency is computed once at construction, so later capability changes do not alter
        // amount.
        val currencyCode = client.clientManager.capabilities.defaultCurrency("DKK") // default
        amount = amountOf(256L, currencyCode)
    }

    override fun onRequestOptions(request: Request, options: RequestOptions) {
        report(3, "requestFor", handler, "onRequestOptions", handler)
    }

    override fun onProcessing(request: Request, update: String) {
        report(3, "requestFor", handler, "onProcessing", handler)
    }

    /**
     * Thread.start throws if that thread was already started, so at most one of onSuccess and
     * onFailure may start a given Thread.
     */
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        report(3, "requestFor", handler, "onFailure", handler)
        (x.element as Thread).start()
    }

    override fun onAmount(
        request: Request,
        @ShortLived loyaltyToken: LoyaltyToken,
        response: Action.Callback<Amount>
    ) {
        report(3, "requestFor", handler, "onAmount", handler)

        response.invoke(request, amount)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        report(3, "requestFor", handler, "onSuccess", handler)
        (x.element as Thread).start()
    }

}

package io.renbeza.client.meta.callback

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import java.util.Locale

/**
 * Answers the amount requests of loyalty transactions.
 */
object AmountCallbacks {

    /**
     * Responds to the amount request of [request] with [amount], and logs the answer with the
     * amount shown in the app locale as [displayCurrency] (one of Amount.DISPLAY_CURRENCY_*) says.
     *
     * @return whether the response was accepted.
     */
    @JvmStatic
    fun respond(displayCurrency: Int, amount: Amount, response: Action.Callback<Amount>, request: Request): Boolean {
        val accepted = response(request, amount)
        val shown = amount.forDisplay(request.options.appLocale ?: Locale.getDefault(), displayCurrency)
        request.log("Amount response %s: %s -> %s", if (accepted) "accepted" else "refused", shown, request)
        return accepted
    }

}

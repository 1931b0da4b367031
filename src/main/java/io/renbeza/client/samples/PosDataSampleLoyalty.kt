/*
 * Describes a loyalty payment of a fixed amount that, once a loyalty token arrives, grants a
 * discount, writes POS data and answers with the reduced amount. onAmount updates the POS data in
 * the request options before invoking the callback. onSuccess and onFailure log the POS data found
 * on the transaction or the request.
 */
package io.renbeza.client.samples

import android.os.BaseBundle
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.toJson
import io.renbeza.client.transaction.LoyaltyTransaction

public class PosDataSampleLoyalty(client: Client, private val logger: Logger) : LoyaltyTransaction {

    override val amount: Amount = amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        val discountAmount = amountOf(90L, amount.currency)
        // This is the amount minus the discounted amount: 100 - 90 gives a discount worth 10 in
        // the same currency.
        val posDiscountValue = amount - discountAmount
        val options = request.options
        val posData: BaseBundle? = options.posData

        // This step is skipped when the options carry no POS data bundle, but the chained posData
        // calls below still run.
        posData?.apply {
            putString("pos-discount", "Gave $posDiscountValue discount")
            putLong("pos-discount-value", posDiscountValue.minor)
        }

        // Update POS data.
        options.posData("pos-other-key", true)
            .posData("pos-another-key", "test updated")

        logger("Updated pos data: %s -> %s", posData, options.toJson())
        // The callback is answered with discountAmount, 90, not the original amount of 100.
        response.invoke(request, discountAmount)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger(
            "Processed loyalty payment with pos data: %s -> %s: %s",
            request,
            result.posData,
            result.toJson()
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        logger(
            failure.asFailureException(request), if (request == null) {
                "Could not get request id for loyalty payment: %s"
            } else {
                val transaction = failure.get(Transaction::class.java)
                // POS data from the transaction carried by the failure is preferred. It falls back
                // to the request's options when the failure holds no transaction or that
                // transaction has no POS data.
                val posData = transaction?.posData ?: request.options.posData
                "Could not process loyalty payment with pos data: $request -> $posData: ${
                    request.toJson()
                } -> %s"
            }, failure
        )
    }

}

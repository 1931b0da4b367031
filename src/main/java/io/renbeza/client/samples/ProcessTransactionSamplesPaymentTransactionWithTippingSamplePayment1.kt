package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.getAmountAdded
import io.renbeza.client.domain.getAmountSubtotal
import io.renbeza.client.domain.getAmountTip
import io.renbeza.client.domain.getAmountWithoutTip
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.Tipping

/**
 * Payment with optional tipping. On success every derived amount is logged next to the final
 * amount.
 */
public class ProcessTransactionSamplesPaymentTransactionWithTippingSamplePayment1(

    override val amount: Amount,
    override val tipping: Tipping?,

    private val logger: Logger,
    private val label: String

) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

        val compatibility = invocation?.options?.compatibility ?: "default"

        // Both branches keep two %s placeholders, filled by label and then failure in the logger
        // call below.
        val err = if (invocation == null) "Could not get request id for payment %s tipping: %s" else {

            // With only an else branch, errMsg is currently always the failure's message.
            // Code-specific cases go above it.
            val errMsg = when (failure.code) {

                // hint: any case switching here

                else -> failure.message
            }

            "Could not process payment %s tipping with and $compatibility compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
        }

        logger(failure.asFailureException(invocation), err, label, failure)

    }

    override fun onSuccess(invocation: Request, transaction: Transaction) {

        val compatibility = invocation.options.compatibility

        logger("Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s", label, compatibility, invocation, transaction.getAmountTip(), transaction.getAmountWithoutTip(), transaction)

        // A tip is present only when one was given. Inside this lambda, amount is the tip's amount
        // and shadows the class's amount property.
        transaction.tip?.let { (amount, employee) ->
            logger("- Tip:                %s", amount)
            logger("- Employee:           %s", employee)
        }

        // The tip and the amount without tip are logged again here, apart from the tuple above.
        logger("- Amount tip:         %s", transaction.getAmountTip())
        logger("- Amount without tip: %s", transaction.getAmountWithoutTip())
        logger("- Amount added:       %s", transaction.getAmountAdded())
        logger("- Amount subtotal:    %s", transaction.getAmountSubtotal())
        logger("- Amount final:       %s", transaction.amount)

    }

}

package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.getAmountSurcharge
import io.renbeza.client.domain.getAmountWithoutSurcharge
import io.renbeza.client.transaction.PaymentTransaction

/**
 * Payment with an optional surcharge. On success the amount is broken down into its parts.
 */
public class ProcessTransactionSamplesPaymentTransactionWithSurchargeSamplePayment1(

    override val amount: Amount,
    override val surcharge: Boolean?,

    private val logger: Logger,
    private val label: String

) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

        val compatibility = invocation?.options?.compatibility ?: "default"

        // The label is interpolated directly here, so only one %s is left in each branch. That is
        // why the logger below passes just the failure.
        val err = if (invocation == null) "Could not get request id for payment $label surcharge %s: %s" else {

            val errMsg = when (failure.code) {

                1610 -> "surcharge not confirmed"
                else -> failure.message

            }

            "Could not process payment $label surcharge and $compatibility compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
        }

        logger(failure.asFailureException(invocation), err, failure)

    }

    override fun onSuccess(invocation: Request, transaction: Transaction) {

        val compatibility = invocation.options.compatibility

        // Despite its name, bonus holds the amount without surcharge.
        val bonus = transaction.getAmountWithoutSurcharge()
        val surcharge = transaction.getAmountSurcharge()

        // The tuple prints the surcharge first and the amount without surcharge second.
        logger("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", label, compatibility, invocation, surcharge, bonus, transaction)
        logger("- Amount without surcharge:    %s", bonus)
        logger("- Surcharge amount:            %s", surcharge)
        // This is the raw surcharge field, which the log labels as the minor unit, unlike the
        // Amount values above.
        logger("- Surcharge in the minor unit: %s", transaction.surcharge)
        logger("- Final amount:                %s", transaction.amount)

    }

}

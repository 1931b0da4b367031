package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard

/**
 * Payment that asks to store the card. Failures are logged with a code-specific reason, and on
 * success the card token is logged when one was returned.
 */
public class ProcessTransactionSamplesPaymentTransactionWithStoreCardSamplePayment1(

    override val amount: Amount,
    override val storeCard: StoreCard?,

    private val logger: Logger,
    private val label: String

) : PaymentTransaction {

    override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

        val compatibility = invocation?.options?.compatibility ?: "default"
        // Both branches leave exactly two %s placeholders, filled in order by label and failure in
        // the logger call below.
        val err = if (invocation == null) "Could not get request id for payment %s store card: %s" else {

            // Only these four codes get a fixed text; any other code falls back to the failure's
            // own message.
            val errMsg = when (failure.code) {

                1510 -> "store card manually cancelled by end-user"
                300 -> "missing privilege(s)"

                1500 -> "card not supported by payment service provider"
                1550 -> "payment service provider failed to store the card"

                else -> failure.message
            }

            "Could not process payment %s store card with ${compatibility} compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
        }

        logger(failure.asFailureException(invocation), err, label, failure)

    }

    override fun onSuccess(invocation: Request, transaction: Transaction) {

        val compatibility = invocation.options.compatibility

        val cardToken = transaction.cardToken
        val cardStored = transaction.cardStored

        logger(
            "Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s",
            label, compatibility, invocation, cardToken, cardStored, transaction
        )

        // No token means nothing was stored or returned, so the destructuring below runs only when
        // one exists.
        if (cardToken != null)  {

            val (token, provider) = cardToken

            logger("Card token: %s", token)
            logger("Provider:   %s", provider)

        }

    }

}

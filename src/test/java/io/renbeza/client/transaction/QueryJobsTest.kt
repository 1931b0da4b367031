/*
 * Checks the client's query calls (one transaction, the transactions of a batch, the batches,
 * receipts) against the payment app installed for the test, which records what it is asked to pay.
 * JUnit builds a new instance for each test, so each test starts with its own app, its own
 * connected client and the three transactions made in paid. Kotlin runs these initializers in
 * declaration order, and paid needs that because it pays through client and changes app. answer
 * hands back each call's result and failure as a pair, read here by destructuring or by first.
 */
package io.renbeza.client.transaction

import io.renbeza.app.PaymentAppService
import io.renbeza.app.answer
import io.renbeza.app.connectedClient
import io.renbeza.app.installConfiguredPaymentApp
import io.renbeza.client.Renbeza
import io.renbeza.client.RequestState
import io.renbeza.app.until
import io.renbeza.client.samples.GetTransactionCallSamples
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import java.util.Locale
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.ClientFailure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueryJobsTest {

    private val app: PaymentAppService = installConfiguredPaymentApp()

    private val client = connectedClient()

    /** Two payments in batch 1, the second with dcc for a foreign card, then a refund in batch 2. */
    private val paid: List<Transaction> = run {
        val first = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(2000, "DKK"), it) }.first!!
        // The second payment is made with this card, whose currency EUR differs from the DKK
        // amounts, and which keeps the AID of the app's current card; getTransaction expects this
        // payment to carry dcc.
        app.card = PaymentAppService.Card("5555444433331111", app.card.aid, "EUR")
        // Five nulls, then true, before the callback; the tests below read dcc and its DCC receipt
        // from this payment.
        val second = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(5000, "DKK"), null, null, null, null, null, true, it) }.first!!
        // The batch is raised only after the two payments, so batch 1 holds both payments and
        // batch 2 holds only the refund, as getTransactionsAndBatches checks.
        app.batch = 2
        listOf(first, second, answer<Transaction> { RefundTransaction.call(client.transactionManager, Amount(700, "DKK"), it) }.first!!)
    }

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** A transaction is found by its request id; a malformed id fails locally, an unknown one as the app answers. */
    @Test
    fun getTransaction() {
        // paid[1] is the 5000 DKK payment. Its dcc of 670 minor is 50.00 DKK at the receipt's rate
        // of 1 DKK = 0.134 EUR, that is EUR 6.70.
        val (found, _) = answer<Transaction> { GetTransaction.call(client.transactionManager, paid[1].requestId!!, callback = it) }
        assertEquals(5000L to 670L, found!!.amount.minor to found.dcc!!.amount.minor)

        // A string that is not a UUID gives code 320 with detailed code 1050, while a well-formed
        // UUID the app never recorded gives 1200, so the code tells the two cases apart.
        val (_, malformed) = answer<Transaction> { GetTransaction.call(client.transactionManager, "not-a-uuid", callback = it) }
        assertEquals(320 to 1050, (malformed as ClientFailure).code to malformed.detailedCode)
        val (_, unknown) = answer<Transaction> { GetTransaction.call(client.transactionManager, "0b5e4c1a-6f7e-4a56-9d2c-2f8f1f6c9d11", callback = it) }
        assertEquals(1200, (unknown as ClientFailure).code)
    }

    /** Transactions of a batch come in their natural order, all eight of a batch; the batches total what was paid and refunded. */
    @Test
    fun getTransactionsAndBatches() {
        // The eight new payments go into a third batch, so batches 1 and 2 stay as paid left them.
        app.batch = 3
        app.processingTime = 0
        // The amounts are 100 * n minor for n = 1..8, that is 100 to 800, which sum to 3600. Each
        // answer pair is kept so that the request ids can later be compared in payment order.
        val eight = (1..8).map { n -> answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(100L * n, "DKK"), it) } }
        // Batch numbers are passed as strings.
        val (first, _) = answer<List<Transaction>> { GetTransactions.call(client.transactionManager, "1", callback = it) }
        assertEquals(paid.take(2).map { it.requestId }, first!!.map { it.requestId })
        val (second, _) = answer<List<Transaction>> { GetTransactions.call(client.transactionManager, "2", callback = it) }
        assertEquals(listOf(paid[2].requestId), second!!.map { it.requestId })

        val (batches, _) = answer<List<Batch>> { GetBatches.call(client.transactionManager, it) }
        // Batch totals in minor units: batch 1 is 2000 + 5000 = 7000, batch 2 holds only the 700
        // refund and so totals -700, and batch 3 is the 3600 of the eight payments.
        assertEquals(listOf("1" to 7000L, "2" to -700L, "3" to 3600L), batches!!.map { it.batchNumber to it.amount.minor })
        val (third, _) = answer<List<Transaction>> { GetTransactions.call(client.transactionManager, "3", callback = it) }
        // The third batch lists all eight transactions in the order they were paid.
        assertEquals(eight.map { it.first!!.requestId }, third!!.map { it.requestId })
    }

    /** The query samples run against the app and their requests succeed. */
    @Test
    fun querySamples() {
        // Each sample gets its own request code, from 81 to 83, and that code is how its request
        // is found among the processed ones.
        GetTransactionCallSamples.getBatchesSample(client, 81)
        GetTransactionCallSamples.getTransactionSample(client, paid[0].requestId!!, 82)
        GetTransactionCallSamples.getTransactionsSample(client, "1", requestCode = 83)
        // states is rebuilt on every call and keyed by request code. Entries of processed() may be
        // null, hence the safe call in the filter. A map with fewer than three keys means some
        // sample is not yet among the processed requests.
        fun states() = client.transactionManager.processed().filter { it?.requestCode in 81L..83L }.associate { it!!.requestCode to it.state }
        // Both parts matter: three entries, and each of them in a final state, before SUCCEEDED is
        // asserted.
        until { states().size == 3 && states().values.all { it.final } }
        assertEquals(mapOf(81L to RequestState.SUCCEEDED, 82L to RequestState.SUCCEEDED, 83L to RequestState.SUCCEEDED), states())
    }

    /** Receipts follow what was paid: its amount and masked card, the DCC block only for the DCC payment; a transaction carries one when its receipt is rendered here. */
    @Test
    fun receipts() {
        // format renders the receipt as text. The assertions pass that text as their message, so a
        // failure shows the whole receipt.
        val plain = answer<Receipt> { GetReceipt.call(client.transactionManager, paid[0].requestId!!, it) }.first!!.format()
        val dcc = answer<Receipt> { GetReceipt.call(client.transactionManager, paid[1].requestId!!, it) }.first!!.format()
        // 20.00 is the 2000 minor amount. paid[0] was made before the card switch, so it used the
        // app's initial card, masked to its first six and last four digits.
        assertTrue(plain, "PURCHASE       DKK 20.00" in plain && "411111******1111" in plain && "DCC" !in plain)
        // EUR 6.70 is the 670 minor dcc amount, and 555544******1111 is the masked EUR card.
        assertTrue(dcc, "PURCHASE       DKK 50.00" in dcc && "AMOUNT DCC      EUR 6.70" in dcc && "555544******1111" in dcc && "1 DKK = 0.134 EUR" in dcc)

        // With Locale.UK the returned transaction carries a receipt that formats exactly like the
        // one GetReceipt gave; without a locale the receipt is null.
        val (local, _) = answer<Transaction> { GetTransaction.call(client.transactionManager, paid[0].requestId!!, Locale.UK, callback = it) }
        assertEquals(plain, local!!.receipt!!.format())
        val (remote, _) = answer<Transaction> { GetTransaction.call(client.transactionManager, paid[0].requestId!!, callback = it) }
        assertEquals(null, remote!!.receipt)
    }
}

/*
 * Drives the client's transaction calls against the payment app installed for each test, and
 * checks both what the caller gets and what the app recorded in app.transactions. The calls cover
 * payment, refund, cancel, loyalty and pending, plus requests launched through requestFor or
 * through the samples. Each test instance installs app and connects client in declaration order.
 * Tests that need other client options dispose that client first and build their own. Calls made
 * through answer are read as a result and failure pair; asynchronous requests are awaited with
 * until and then checked through processed() by request code, or through the app's record.
 */
package io.renbeza.client.transaction

import io.renbeza.app.PaymentAppService
import io.renbeza.app.answer
import io.renbeza.app.connectedClient
import io.renbeza.app.installConfiguredPaymentApp
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.app.logger
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.app.until
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.requestFor
import io.renbeza.client.samples.LoyaltyPaymentWithDcc
import io.renbeza.client.samples.PaymentTransactionWithProcessingUpdatesSamplePayment
import io.renbeza.client.samples.PaymentWithBatchType
import io.renbeza.client.samples.PaymentWithLateAmount
import io.renbeza.client.samples.ProcessTransactionSamples
import io.renbeza.client.Renbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.dispatch.ClientFailure
import android.app.Activity
import io.renbeza.client.domain.Integrator
import io.renbeza.client.samples.ActivityToResumeSampleClientOptions
import io.renbeza.client.samples.ActivityToResumeSamplePayment
import java.lang.ref.WeakReference
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransactionJobsTest {

    private val app: PaymentAppService = installConfiguredPaymentApp()

    private val client = connectedClient()

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** Two payments give two recorded transactions with what each asked: the second with dcc for a foreign card, surcharge and tip. */
    @Test
    fun payment() {
        // A null and the POS reference "pos-1" come before the callback; the app keeps the
        // reference, which is checked at the end.
        val (plain, failure) = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(2000, "DKK"), null, "pos-1", it) }
        assertNull(failure)
        assertEquals(2000L to TransactionStates.COMPLETED, plain!!.amount.minor to plain.state)
        assertNull(plain.dcc)

        // A card in EUR while the amounts are in DKK, so the next payment gets dcc; the AID is
        // kept from the app's current card.
        app.card = PaymentAppService.Card("5555444433331111", app.card.aid, "EUR")
        val (rich, _) = answer<Transaction> {
            // Positional arguments before the callback are null, "pos-2", null, true, Tipping.of()
            // and true; the assertions below expect surcharge, tip and dcc on this payment.
            PaymentTransaction.call(client.transactionManager, Amount(5000, "DKK"), null, "pos-2", null, true, Tipping.of(), true, it)
        }
        // 670 minor EUR for 5000 minor DKK is the same 0.134 rate the query tests use.
        assertEquals(670L, rich!!.dcc!!.amount.minor)
        // The surcharge is 50 on 5000. The tip is 500, a tenth of the amount, just as Tipping.of()
        // gives 300 on 3000 in transactionSamples.
        assertEquals(50L to 500L, rich.surcharge to rich.tip!!.amount.minor)
        // The card set above, masked to its first six and last four digits.
        assertEquals("555544******1111", rich.partialPan)
        // The app records in call order, so its list lines up with the two results.
        assertEquals(listOf("pos-1", "pos-2"), app.transactions.map { it.posReferenceNumber })
        assertEquals(listOf(plain.requestId, rich.requestId), app.transactions.map { it.requestId })
    }

    /** Above the app's limit a payment is declined, which the client maps to 1000 with the declined transaction. */
    @Test
    fun declined() {
        // 20_000 is above declineAbove, so the app declines. The declined payment is still
        // recorded, and single() shows it is the only record.
        app.declineAbove = 10_000
        val (_, failure) = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(20_000, "DKK"), it) }
        // The failure arrives as a ClientFailure with code 1000.
        assertEquals(1000, (failure as ClientFailure).code)
        assertEquals(TransactionStates.DECLINED, app.transactions.single().state)
    }

    /** Without the refund privilege a refund fails, and without a configured terminal a payment, before reaching the app. */
    @Test
    fun privilegeAndConfiguration() {
        // All privileges except the two refund ones, keeping the account's stores. After each
        // change to the app the client disconnects and connects again, so the next call runs on a
        // fresh connection.
        app.account = PaymentAppService.Account("bo", "pw", Privileges.values().toSet() - setOf(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT), app.account!!.stores)
        client.clientManager.disconnect("account changed")
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        val (_, unprivileged) = answer<Transaction> { RefundTransaction.call(client.transactionManager, Amount(1500, "DKK"), it) }
        // A missing privilege gives code 300 with detailed code 111.
        assertEquals(300 to 111, (unprivileged as ClientFailure).code to unprivileged.detailedCode)

        // With no store the terminal is not configured; only the detailed code 210 is checked.
        app.store = null
        client.clientManager.disconnect("store released")
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        val (_, unconfigured) = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(1500, "DKK"), it) }
        assertEquals(210, (unconfigured as ClientFailure).detailedCode)
        // An empty list shows that the refund left no record either, not only the payment.
        assertEquals(emptyList<Transaction>(), app.transactions)
    }

    /** A refund is recorded as a refund of the amount asked. */
    @Test
    fun refund() {
        val (refund, _) = answer<Transaction> { RefundTransaction.call(client.transactionManager, Amount(1500, "DKK"), it) }
        // The type and amount come back as asked, and the app holds exactly this one transaction.
        assertEquals(TransactionTypes.REFUND to 1500L, refund!!.type to refund.amount.minor)
        assertEquals(TransactionTypes.REFUND, app.transactions.single().type)
    }

    /** The latest payment, or an earlier one by its id, is cancelled and delivered as cancelled; a refund can't be, as the code says. */
    @Test
    fun cancel() {
        val (first, _) = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(1000, "DKK"), it) }
        val (payment, _) = answer<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(2000, "DKK"), it) }
        // Without an id, the cancel targets the latest payment, the 2000 one, and not first.
        val (cancelled, failure) = answer<Transaction> { CancelTransaction.call(client.transactionManager, it) }
        assertNull(failure)
        assertEquals(payment!!.requestId to TransactionStates.CANCELLED, cancelled!!.requestId to cancelled.state)
        // With first's id the earlier payment is cancelled as well, so both recorded payments end
        // CANCELLED.
        val (earlier, _) = answer<Transaction> { CancelTransaction.call(client.transactionManager, first!!.requestId, it) }
        assertEquals(first!!.requestId to TransactionStates.CANCELLED, earlier!!.requestId to earlier.state)
        // Checked before the refund is made, while the app holds exactly these two.
        assertEquals(listOf(TransactionStates.CANCELLED, TransactionStates.CANCELLED), app.transactions.map { it.state })

        val (refund, _) = answer<Transaction> { RefundTransaction.call(client.transactionManager, Amount(100, "DKK"), it) }
        val (_, notCancellable) = answer<Transaction> { CancelTransaction.call(client.transactionManager, refund!!.requestId, it) }
        // A refund cannot be cancelled and fails with code 1810.
        assertEquals(1810, (notCancellable as ClientFailure).code)
    }

    /** A loyalty payment charges the amount the caller answers for the token, which comes with the card read. */
    @Test
    fun loyalty() {
        var token: LoyaltyToken? = null
        // The handler stores the token it is given and answers 1800. That amount is charged
        // instead of the 2000 passed to call.
        val onAmount = LoyaltyTransactionOnAmount { request, loyaltyToken, response ->
            token = loyaltyToken
            response(request, Amount(1800, "DKK"))
        }
        val (paid, _) = answer<Transaction> { LoyaltyTransaction.call(client.transactionManager, Amount(2000, "DKK"), null, onAmount, it) }
        assertEquals(1800L to "LT-1111", paid!!.amount.minor to paid.loyaltyToken!!.token)
        // token is a captured var, so Kotlin cannot smart-cast it and each read needs its own !!.
        // The token's card data carries the AID.
        assertEquals("LT-1111" to "A0000000031010", token!!.token to token!!.cardData!!.aid.aid)
    }

    /** An aborted payment reaches the app, which keeps it pending; processing it later, without naming it, completes it. */
    @Test
    fun abortThenProcessPending() {
        var request: Request? = null
        var outcome: Pair<Transaction?, Failure?>? = null
        var read = false
        // One object serves as both the result callback and the card-data listener, so the test
        // learns when the card was read. The returned Request is kept so it can be aborted.
        request = PaymentTransaction.call(client.transactionManager, Amount(2000, "DKK"), object : CallerCallback<Transaction>, CardTransactionActionOnCardData {
            override fun invoke(result: Transaction?, failure: Failure?) { outcome = result to failure }
            override fun onCardData(request: Request, type: TransactionType, cardData: CardData) { read = true }
        })
        // The abort is sent only once the card has been read; by then the app already holds the
        // payment, which it then keeps as PROCESSING.
        until { read }
        request!!.abort(1, "customer left")
        until { outcome != null && app.transactions.isNotEmpty() }
        // The aborted call fails with code 800.
        assertEquals(800, (outcome!!.second as ClientFailure).code)
        assertEquals(TransactionStates.PROCESSING, app.transactions.single().state)

        // No id is passed. The only pending payment is the aborted one, so its request id comes
        // back, now COMPLETED.
        val (pending, _) = answer<Transaction> { ProcessPendingTransaction.call(client.transactionManager, it) }
        assertEquals(request!!.id to TransactionStates.COMPLETED, pending!!.requestId to pending.state)
        // With nothing left pending, the call gives neither a result nor a failure.
        assertEquals(null to null, answer<Transaction> { ProcessPendingTransaction.call(client.transactionManager, it) })
    }

    /** With a resume deadline, a payment whose activity finished for the app switch gets its result once an activity of the app resumes. */
    @Test
    fun resultOnceResumed() {
        // The client built with the class is disposed before a new one is made with activity
        // options: the activity through a WeakReference and 60_000L as the resume deadline.
        Renbeza.disposeClient()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val client = Renbeza.newClient(ActivityToResumeSampleClientOptions(WeakReference(activity.get()), 60_000L,
            Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()), RuntimeEnvironment.getApplication()))
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        var paid = false
        // paid becomes true at the first message that starts with "Processed payment" and then
        // stays true.
        val logger = logger { message, _ -> paid = paid || message.startsWith("Processed payment") }
        // Request code 74 is how this request is found in processed().
        client.transactionManager.requestFor(ActivityToResumeSamplePayment(client, logger), 74) { it.process() }
        // Once the activity is finishing for the app switch, it is taken down through pause, stop
        // and destroy.
        until { activity.get().isFinishing }
        assertTrue(activity.get().isFinishing)
        activity.pause().stop().destroy()
        until { client.transactionManager.processed().any { it?.requestCode == 74L && it.state.final } }
        // The request has already SUCCEEDED, yet paid is still false: the result has not been
        // delivered while no activity of the app is resumed.
        assertEquals(RequestState.SUCCEEDED, client.transactionManager.processed().single { it?.requestCode == 74L }!!.state)
        assertFalse(paid)

        // A new activity set up to the resumed state is what the test waits on to see the result
        // logged.
        Robolectric.buildActivity(Activity::class.java).setup()
        until { paid }
        assertTrue(paid)
    }

    /** The payment, cancel, refund, loyalty and pending samples run against the app and change what it recorded. */
    @Test
    fun transactionSamples() {
        // Request code 71. 3000 with Tipping.of() gives a tip of 300.
        ProcessTransactionSamples.paymentTransactionWithTippingSample(client, Amount(3000, "DKK"), Tipping.of(), 71)
        until { app.transactions.size == 1 }
        assertEquals(300L, app.transactions[0].tip!!.amount.minor)
        // The cancel sample names the first payment by its request id.
        ProcessTransactionSamples.cancelTransactionSample(client, app.transactions[0].requestId)
        until { app.transactions[0].state == TransactionStates.CANCELLED }
        ProcessTransactionSamples.refundTransactionSample(client, Amount(700, "DKK"))
        until { app.transactions.size == 2 }
        // Launched without a request code; the app records it as the third entry.
        client.transactionManager.requestFor(LoyaltyPaymentWithDcc(Amount(900, "DKK"), null, false, client.log, "without"), null) { it.process() }
        until { app.transactions.size == 3 }
        // Only the first payment was cancelled; the refund and the loyalty payment stay COMPLETED.
        assertEquals(listOf(TransactionStates.CANCELLED, TransactionStates.COMPLETED, TransactionStates.COMPLETED), app.transactions.map { it.state })
        assertEquals(listOf(3000L, 700L, 900L), app.transactions.map { it.amount.minor })
        // The amount the app uses for a payment launched without one: PaymentWithLateAmount gets
        // null, and the app records 1234.
        app.enteredAmount = Amount(1234, "DKK")
        client.transactionManager.requestFor(PaymentWithLateAmount(null, client.log), null) { it.process() }
        until { app.transactions.size == 4 }
        assertEquals(1234L, app.transactions[3].amount.minor)

        // app.transactions[2] is the 900 loyalty payment, already COMPLETED; the pending sample
        // named with its id still ends SUCCEEDED under code 72.
        ProcessTransactionSamples.processPendingTransactionSample(client, app.transactions[2].requestId, 72)
        until { client.transactionManager.processed().any { it?.requestCode == 72L && it.state.final } }
        assertEquals(RequestState.SUCCEEDED, client.transactionManager.processed().single { it?.requestCode == 72L }!!.state)
    }

    /** The client's onRequestOptions runs once per request before it is processed; it and onRequest set options that reach the app, and are locked once it is done. */
    @Test
    fun requestOptions() {
        Renbeza.disposeClient()
        var asked = 0
        // The new client's onRequestOptions sets batch type 'A'. also runs only on the right side
        // of the safe-call assignment, which Kotlin skips when options is not
        // TransactionRequestOptions, so asked counts transaction requests only.
        val client = connectedClient {
            requestHandler(onRequestOptions = RequestHandlerOnRequestOptions { _, options ->
                (options as? TransactionRequestOptions)?.batchType = BatchType.of('A').also { asked++ }
            })
        }
        // Code 73, with a switch-back timeout of 5000 and an early result; nothing sets its batch
        // type here, so the app records 'A'.
        ProcessTransactionSamples.paymentTransactionWithSwitchBackTimeoutAndEarlyResultSample(client, Amount(1000, "DKK"), 5000, 73)
        var request: Request? = null
        // The block sets 'B' and an app locale before process. The app records 'B', so this value
        // wins over the handler's 'A', while asked still counts this request.
        client.transactionManager.requestFor(PaymentWithBatchType(Amount(500, "DKK"), null, client.log, BatchType.of('B')), null) {
            request = it
            (it.options() as TransactionRequestOptions).batchType = BatchType.of('B')
            it.options.appLocale = Locale("da", "DK")
            it.process()
        }
        until { app.transactions.size == 2 }
        assertEquals(listOf('A', 'B'), app.transactions.map { it.batchType!!.type })
        // Two, once per request.
        assertEquals(2, asked)
        assertEquals(RequestState.SUCCEEDED, client.transactionManager.processed().single { it?.requestCode == 73L }!!.state)

        // Once done the options are locked: writing back what they report passes, a new value fails.
        until { request!!.state.final }
        // After the request is done, cardHolderLocale reports the da-DK locale that was set as
        // appLocale.
        val options = request!!.options() as TransactionRequestOptions
        // Assigning the value it already reports is accepted even though the options are locked.
        options.cardHolderLocale = options.cardHolderLocale
        assertEquals(Locale("da", "DK"), options.cardHolderLocale)
        // A new value after the request is done throws a FailureException carrying code 310 with
        // detailed code 240.
        val locked = assertThrows(FailureException::class.java) { options.posData("pos-key", 1) }.failure as ClientFailure
        assertEquals(310 to 240, locked.code to locked.detailedCode)
    }

    /** Launched with requestFor, a payment that asks for processing updates hears the card tapped, and one with early result gets onResult. */
    @Test
    fun processingUpdatesAndEarlyResult() {
        val updates = mutableListOf<Any?>()
        // Collects the second log argument of each processing-update message.
        val logger = logger { message, args -> if (message.startsWith("Renbeza processing update")) updates += args[1] }
        // Launched without a request code; the first update it logs is the card tap.
        client.transactionManager.requestFor(PaymentTransactionWithProcessingUpdatesSamplePayment(Amount(1000, "DKK"), null, logger), null) { it.process() }
        until { updates.isNotEmpty() && app.transactions.isNotEmpty() }
        assertEquals("CARD_TAPPED", updates.first())

        var early: Transaction? = null
        // Built inline with earlyResult set to true. onSuccess and onFailure do nothing, so only
        // onResult shows that the result arrived.
        val payment = object : PaymentTransaction {
            override val amount = Amount(1000, "DKK")
            override val earlyResult = true
            override fun onSuccess(request: Request, result: Transaction) = Unit
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = Unit
            override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
                early = result
            }
        }
        client.transactionManager.requestFor(payment, null) { it.process() }
        until { early != null }
        // The early result matches the app's latest record.
        assertEquals(app.transactions.last().requestId, early!!.requestId)
    }
}

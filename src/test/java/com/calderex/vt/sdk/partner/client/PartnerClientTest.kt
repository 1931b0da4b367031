/*
 * Tests the partner client against PartnerService inside one Robolectric process. setUp installs
 * the terminal package with a certificate, maps this process's uid to that package, and hands the
 * service's binder to any bind of its component. Every test goes through call, which runs a
 * suspend client method on an IO thread while the test thread pumps the main looper, where
 * bindings and service replies are delivered. Results are checked for echoed amounts, currencies
 * and minor-unit fractions. Error replies are expected to be thrown.
 */
package com.calderex.vt.sdk.partner.client

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.Process
import com.calderex.vt.sdk.partner.generated.model.PurchaseRequest
import com.calderex.vt.sdk.partner.generated.model.PurchaseResult
import com.calderex.vt.sdk.partner.generated.model.PurchaseStatus
import com.calderex.vt.sdk.partner.generated.model.RefundRequest
import com.calderex.vt.sdk.partner.generated.model.RefundResult
import com.calderex.vt.sdk.partner.generated.model.RefundStatus
import com.calderex.vt.sdk.partner.generated.model.ReversalStatus
import com.calderex.vt.sdk.partner.generated.model.TransactionType
import com.calderex.vt.sdk.partner.service.PartnerService
import com.calderex.vt.sdk.shared.enums.InformationKey
import com.calderex.vt.sdk.shared.enums.MessageId
import com.calderex.vt.sdk.shared.exception.NexiError
import java.security.Security
import java.util.Locale
import java.util.UUID
import keystore.AndroidKeyStoreProvider
import kotlinx.serialization.protobuf.ProtoBuf
import messages.PingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartnerClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = ComponentName(Environment.LocalTest.servicePackageName, PartnerService::class.java.name)
    /**
     * The client is created in setUp only after the package, uid name and binding have been
     * registered.
     */
    private lateinit var client: PartnerClient

    @Before
    fun setUp() {
        // The provider is looked up by name, so it is added on the first test only and found by
        // later ones.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // The terminal app's package with its own certificate. Robolectric runs one process, so the
        // messages of both ends carry one uid, named here as the terminal app's.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(service.packageName.toByteArray()))) }
        // The package is installed with the signing info built above, so signature lookups for the
        // service package return that certificate.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = service.packageName; signingInfo = signing })
        // Both ends send with this process's uid, so mapping the uid to the service package makes
        // a lookup of the sender's name give that package.
        shadowOf(app.packageManager).setNameForUid(Process.myUid(), service.packageName)
        // The service runs through create and is bound with an intent naming its component. The
        // returned binder is then given for every bind to that component.
        val binder = Robolectric.buildService(PartnerService::class.java).create().get().onBind(Intent().setComponent(service))
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
        client = PartnerClient(Environment.LocalTest, app, Locale.GERMANY)
    }

    /** Runs a client call off the main thread while the main looper delivers the bindings and the service's messages. */
    private fun <T> call(job: suspend PartnerClient.() -> T): T {
        // The job runs on Dispatchers.IO so the test thread stays free to idle the main looper.
        // Awaiting on the test thread would block the looper that the replies need.
        val result = CoroutineScope(Dispatchers.IO).async { client.job() }
        // Each round runs all queued main-looper work, then waits 10 ms. There is no timeout, so a
        // call that never completes hangs the test.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has already finished here; await either returns its value or rethrows its
        // exception, which is how assertThrows sees the errors.
        return runBlocking { result.await() }
    }

    /**
     * A random uuid per request lets a later reversal name exactly one earlier transaction.
     */
    private fun purchase(amount: Long, currency: String) =
        PurchaseRequest().uuid(UUID.randomUUID()).amount(amount).vat(0L).currency(currency).type(TransactionType.PURCHASE)

    private fun refund(amount: Long, currency: String) =
        RefundRequest().uuid(UUID.randomUUID()).amount(amount).vat(0L).currency(currency).type(TransactionType.REFUND)

    @Test
    fun informationGivesTheTerminalValuesForTheKeysAsked() {
        val merchant = call { information(arrayOf(InformationKey.MerchantInformation, InformationKey.TofNumber)) }
        // TofNumber was asked for but is missing from the map, so keys the terminal gives no value
        // for are left out.
        assertEquals(mapOf(InformationKey.MerchantInformation to PartnerService.MERCHANT), merchant)
        val terminal = call { information(arrayOf(InformationKey.IsConfigured, InformationKey.TerminalId)) }!!
        assertEquals(setOf(InformationKey.IsConfigured, InformationKey.TerminalId), terminal.keys)
        assertEquals(true, terminal[InformationKey.IsConfigured])
    }

    @Test
    fun purchaseIsAuthorisedForTheAmountAndCurrencyAsked() {
        val euros = call { purchase(purchase(1250, "EUR")) }!!
        val yen = call { purchase(purchase(800, "JPY")) }!!
        // currencyFractions follows the currency: 2 for EUR, 0 for JPY, and 3 for KWD below. So
        // 1250 EUR is 12.50, while 800 JPY is 800 yen.
        assertEquals(listOf(PurchaseStatus.AUTHORISED, 1250L, "EUR", 2), listOf(euros.status, euros.totalAmount, euros.currency, euros.currencyFractions))
        assertEquals(listOf(PurchaseStatus.AUTHORISED, 800L, "JPY", 0), listOf(yen.status, yen.totalAmount, yen.currency, yen.currencyFractions))
    }

    @Test
    fun refundIsMadeForTheAmountAndCurrencyAsked() {
        val crowns = call { refund(refund(4999, "DKK")) }!!
        val dinars = call { refund(refund(1500, "KWD")) }!!
        assertEquals(listOf(RefundStatus.REFUNDED, 4999L, "DKK", 2), listOf(crowns.status, crowns.totalAmount, crowns.currency, crowns.currencyFractions))
        assertEquals(listOf(RefundStatus.REFUNDED, 1500L, "KWD", 3), listOf(dinars.status, dinars.totalAmount, dinars.currency, dinars.currencyFractions))
    }

    @Test
    fun reversalUndoesTheEarlierTransactionNamed() {
        val paid = call { purchase(purchase(1250, "EUR")) }!!
        val refunded = call { refund(refund(300, "EUR")) }!!
        // A reversal names only the uuid of a result. Its originalResult comes back typed as the
        // kind of transaction it reversed.
        val ofPurchase = call { reversal(paid.uuid) }!!
        val ofRefund = call { reversal(refunded.uuid) }!!
        assertEquals(ReversalStatus.REVERSED, ofPurchase.status)
        assertEquals(paid.uuid, (ofPurchase.originalResult as PurchaseResult).uuid)
        assertEquals(refunded.uuid, (ofRefund.originalResult as RefundResult).uuid)
    }

    @Test
    fun errorsTheTerminalRepliesAreThrown() {
        // A random uuid names no transaction, and "XYZ" is no currency. All three replies are
        // thrown as InvalidParameters rather than returned.
        assertEquals(NexiError.InvalidParameters, assertThrows(NexiError::class.java) { call { reversal(UUID.randomUUID()) } })
        assertEquals(NexiError.InvalidParameters, assertThrows(NexiError::class.java) { call { purchase(purchase(100, "XYZ")) } })
        assertEquals(NexiError.InvalidParameters, assertThrows(NexiError::class.java) { call { refund(refund(100, "XYZ")) } })
    }

    @Test
    fun handshakeFailsWhenTheTerminalServiceCannotBeBound() {
        // This makes bindService fail for the component, and the client reports the failure as
        // HandshakeFailed.
        shadowOf(app).declareComponentUnbindable(service)
        val error = assertThrows(NexiError::class.java) { call { information(arrayOf(InformationKey.IsConfigured)) } }
        assertEquals(NexiError.HandshakeFailed, error)
    }

    @Test
    fun aPingFromAPeerThatHasDiedIsDroppedWithoutThrowing() {
        // Every transact on this binder throws DeadObjectException, so any reply sent to replyTo
        // fails.
        val dead = object : IBinder by Binder() {
            override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        }
        // The ping carries a protobuf PingMessage under the PAYLOAD key and this process's uid,
        // which is mapped to the service package.
        val ping = Message.obtain(null, MessageId.SYS_PING.value).apply {
            data = Bundle().apply { putByteArray(MessageId.PAYLOAD.toString(), ProtoBuf.encodeToByteArray(PingMessage.Companion.serializer(), PingMessage(3, 7, 1L))) }
            replyTo = Messenger(dead)
            sendingUid = Process.myUid()
        }
        // handleMessage runs on the test thread, and the test passes as long as no exception
        // escapes it.
        client.handler.handleMessage(ping)
    }
}

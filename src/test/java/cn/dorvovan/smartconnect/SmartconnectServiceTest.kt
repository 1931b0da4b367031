/*
 * Drives the SmartConnect AIDL service under Robolectric. Every call goes through an
 * ISmartconnectService proxy, and every answer comes back through a listener proxy that appends it
 * to one shared list. Tests read that list by index, so each test depends on the order in which
 * its calls are made and answered. The tests check echoed fields, generated ids, result codes and
 * setup state across the register, transaction, inquiry, setup and state jobs. A last test checks
 * that the app's own listener classes are reached as far as their native n_ method.
 */
package cn.dorvovan.smartconnect

import android.content.Intent
import android.os.IBinder
import android.os.IInterface
import cn.dorvovan.smartconnect.listener.IInquireResultListener
import cn.dorvovan.smartconnect.listener.ISetupResultListener
import cn.dorvovan.smartconnect.listener.IStateResultListener
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener
import cn.dorvovan.smartconnect.listener.ITransactionResultListener
import cn.dorvovan.smartconnect.model.InquireResultEntity
import cn.dorvovan.smartconnect.model.RegisterResultEntity
import cn.dorvovan.smartconnect.model.SetupParamsEntity
import cn.dorvovan.smartconnect.model.TransactionRequestEntity
import cn.dorvovan.smartconnect.model.TransactionResultEntity
import cn.dorvovan.smartconnect.model.data.ECRTransactionRetCode.INVALID_PARAMETER
import cn.dorvovan.smartconnect.model.data.ECRTransactionRetCode.SUCCESS
import cn.dorvovan.smartconnect.model.data.ECRTransactionRetCode.TRANSACTION_NOT_FOUND
import cn.dorvovan.smartconnect.model.data.ECRTransactionState
import evlenor.StateRequestListener
import evlenor.TransactionInquireListener
import evlenor.TransactionListerner
import evlenor.TransactionRegisterListerner
import mono.android.TypeManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each SmartConnect job as a caller runs it: ISmartconnectService.Stub.asInterface on the stand-in
 * service's binder, the answer coming back through the listener handed in. Both binders are seen
 * from "another process", so each call and each answer crosses a Parcel through the Proxies.
 */
@RunWith(RobolectricTestRunner::class)
class SmartconnectServiceTest {
    /** A binder of another process: it has no local object, so asInterface gives a Proxy. */
    private class Remote(target: IBinder) : IBinder by target {
        /**
         * Returning null is what makes Stub.asInterface fall back to a Proxy, so each call is sent
         * through transact and a Parcel instead of going straight to the local Stub.
         */
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets a service object of its
     * own set up here.
     */
    private val service = ISmartconnectService.Stub.asInterface(
        Remote(Robolectric.setupService(SmartconnectService::class.java).onBind(Intent())!!))
    /**
     * Every listener below appends to this list, so an index is the position of an answer among
     * all answers of a test. V2 answers are stored as parsed JSONObjects, V1 answers as their
     * entity, and setup answers as the Int code.
     */
    private val answers = mutableListOf<Any>()

    /**
     * The listener is wrapped in Remote as well, so the service gets a Proxy, and each answer
     * crosses a Parcel before it reaches this Stub.
     */
    private val registered = ITransactionRegisterListener.Stub.asInterface(Remote(object : ITransactionRegisterListener.Stub() {
        override fun onRegisterResult(entity: RegisterResultEntity) { answers += entity }
        override fun onRegisterV2Result(result: String) { answers += JSONObject(result) }
    }))
    private val transacted = ITransactionResultListener.Stub.asInterface(Remote(object : ITransactionResultListener.Stub() {
        override fun onTransactionResult(entity: TransactionResultEntity) { answers += entity }
        override fun onTransactionV2Result(result: String) { answers += JSONObject(result) }
    }))
    private val inquired = IInquireResultListener.Stub.asInterface(Remote(object : IInquireResultListener.Stub() {
        override fun onInquireResult(entity: InquireResultEntity) { answers += entity }
    }))
    private val stated = IStateResultListener.Stub.asInterface(Remote(object : IStateResultListener.Stub() {
        override fun onStateResult(result: String) { answers += JSONObject(result) }
    }))
    private val setUp = ISetupResultListener.Stub.asInterface(Remote(object : ISetupResultListener.Stub() {
        override fun onSetupResult(resultCode: Int) { answers += resultCode }
    }))

    /**
     * A null id leaves the transaction id to the service; the transaction test checks that the
     * answer still carries a non-empty one.
     */
    private fun request(id: String?, type: Int, amount: String) = TransactionRequestEntity().apply {
        trasanctionID = id; transacitonType = type; this.amount = amount
    }

    /**
     * This cast is unchecked, so reading an index that holds an entity fails with
     * ClassCastException rather than with an assertion.
     */
    private fun json(i: Int) = answers[i] as JSONObject

    @Test
    fun registerGivesEachTerminalAnIdAndEchoesTheV2Client() {
        // A local Stub here would skip the Parcel round trip the test is meant to exercise.
        assertFalse(service is ISmartconnectService.Stub)
        service.transactionRegister(registered)
        service.transactionRegisterV2("""{"clientID":"ecr-7"}""", registered)
        service.transactionRegisterV2("""{"clientID":"ecr-9"}""", registered)
        val v1 = answers[0] as RegisterResultEntity
        assertEquals(SUCCESS, v1.resultCode)
        assertEquals(listOf("ecr-7", "ecr-9"), (1..2).map { json(it).getString("clientID") })
        // One V1 id and two V2 ids make a set of size 3 only if every registration got a different
        // transactionId.
        assertEquals(3, (listOf(v1.transactionId) + (1..2).map { json(it).getString("transactionId") }).toSet().size)
    }

    @Test
    fun transactionRequestAnswersWithTheAmountAndTypeAsked() {
        service.transactionRequest(request("T-1", 1, "12.50"), transacted)
        service.transactionRequest(request(null, 3, "4.00"), transacted)
        service.transactionRequestV2("""{"clientID":"ecr-7","transactionID":"T-3","amount":1250,"transactionType":1}""", transacted)
        // The answer keeps amount 400 and tipAmount 50 as sent; the tip is not added into the
        // amount.
        service.transactionRequestV2("""{"amount":400,"tipAmount":50,"transactionType":3}""", transacted)
        val (first, second) = answers.take(2).map { it as TransactionResultEntity }
        assertEquals(listOf(SUCCESS, "T-1", 1, "12.50"),
            listOf(first.resultCode, first.transactionID, first.transactionType, first.amount))
        assertEquals(listOf(3, "4.00"), listOf(second.transactionType, second.amount))
        assertTrue(second.transactionID.isNotEmpty())
        // V2 amounts are JSON integers, so getLong is compared with 1250L. The result code is read
        // from the "result" key.
        assertEquals(listOf(SUCCESS, "T-3", "ecr-7", 1, 1250L), json(2).run {
            listOf(getInt("result"), getString("transactionID"), getString("clientID"), getInt("transactionType"), getLong("amount"))
        })
        assertEquals(listOf<Any>(3, 400L, 50L), json(3).run { listOf(getInt("transactionType"), getLong("amount"), getLong("tipAmount")) })
    }

    @Test
    fun inquiryFindsARequestedTransactionAndReportsAnUnknownOne() {
        service.transactionRequest(request("T-1", 2, "9.99"), transacted)
        service.transactionRequestV2("""{"transactionID":"T-2","amount":700,"transactionType":1}""", transacted)
        listOf("T-1", "T-2", "T-404").forEach { service.TransactionInquire(it, inquired) }
        // Answers 0 and 1 belong to the two transaction requests, so drop(2) leaves exactly the
        // three inquiry answers, in call order.
        val (one, two, unknown) = answers.drop(2).map { it as InquireResultEntity }
        assertEquals(listOf(SUCCESS, "T-1", 2, "9.99"),
            listOf(one.resultCode, one.transactionID, one.transactionType, one.amount))
        // The amount 700 from the V2 request comes back from this inquiry as the string "700".
        assertEquals(listOf(SUCCESS, 1, "700"), listOf(two.resultCode, two.transactionType, two.amount))
        // An unknown id is still echoed back, with TRANSACTION_NOT_FOUND and a null amount.
        assertEquals(listOf(TRANSACTION_NOT_FOUND, "T-404", null), listOf(unknown.resultCode, unknown.transactionID, unknown.amount))
    }

    @Test
    fun setupAcceptsCompleteParamsWhoseMerchantThenSignsResults() {
        val params = SetupParamsEntity().apply {
            terminalId = "TID-1"; merchantId = "MID-1"; merchantName = "Shop"; merchantAddr1 = "Main St 1"
        }
        // Params that hold only a merchant id get INVALID_PARAMETER; the complete set that follows
        // gets SUCCESS. These are the two Int codes at answers 0 and 1.
        service.setup(0, SetupParamsEntity().apply { merchantId = "MID-2" }, setUp)
        service.setup(0, params, setUp)
        // This transaction is answered at index 2. Its terminal and merchant fields carry the
        // values set up above, so accepted setup params stay in effect for later calls on the same
        // service.
        service.transactionRequestV2("""{"amount":100,"transactionType":1}""", transacted)
        assertEquals(listOf(INVALID_PARAMETER, SUCCESS), answers.take(2))
        val merchant = json(2).getJSONObject("merchantInfo")
        assertEquals(listOf("TID-1", "MID-1", "Shop", "Main St 1"),
            listOf(json(2).getString("terminalID"), json(2).getString("merchantID"), merchant.getString("name"), merchant.getString("address1")))
    }

    @Test
    fun stateRequestGivesTheStateOfTheTransactionNamed() {
        service.transactionRequest(request("T-1", 1, "1.00"), transacted)
        service.stateRequest("""{"transactionID":"T-1"}""", stated)
        service.stateRequest("""{"transactionID":"T-404"}""", stated)
        // Answer 0 is the transaction result, so the two state answers sit at 1 and 2. T-1 was
        // requested once and is reported COMPLETED.
        assertEquals(listOf(SUCCESS, ECRTransactionState.COMPLETED), json(1).run { listOf(getInt("result"), getInt("state")) })
        assertEquals(listOf(TRANSACTION_NOT_FOUND, ECRTransactionState.UNKNOWN), json(2).run { listOf(getInt("result"), getInt("state")) })
    }

    /** The app's own listeners get the answers; their n_* call is where the Mono host takes over. */
    @Test
    fun answersReachTheAppsListenersAndTheirManagedPeers() {
        // Each app listener must activate as the type named after its own simple class, and the
        // job must fail with an UnsatisfiedLinkError naming that class's n_ method. Together these
        // show the answer travelled all the way to the native entry. A null activation throws at
        // the !! instead of failing the assertion.
        fun reaches(listener: Any, method: String, call: () -> Unit) {
            val type = listener.javaClass.simpleName
            assertEquals("rennelia.Payment.GpTom.$type, rennelia.Payment.GpTom", TypeManager.activationOf(listener)!!.typeName)
            // runCatching keeps whatever was thrown, so the assertion message can report it
            // instead of the test ending on it.
            val error = runCatching(call).exceptionOrNull()
            assertTrue("$method not reached: $error", error is UnsatisfiedLinkError && "evlenor.$type.$method(" in error.message!!)
        }
        val register = TransactionRegisterListerner()
        val transaction = TransactionListerner()
        val inquire = TransactionInquireListener()
        val state = StateRequestListener()
        reaches(register, "n_onRegisterResult") {
            // V1 jobs take a listener interface, so the app listener is wrapped in Remote and
            // passed as a Proxy. The V2 calls below take the listener object as it is.
            service.transactionRegister(ITransactionRegisterListener.Stub.asInterface(Remote(register)))
        }
        reaches(register, "n_onRegisterV2Result") { service.transactionRegisterV2("{}", register) }
        reaches(transaction, "n_onTransactionResult") {
            service.transactionRequest(request("T-1", 1, "5.00"), ITransactionResultListener.Stub.asInterface(Remote(transaction)))
        }
        reaches(transaction, "n_onTransactionV2Result") { service.transactionRequestV2("""{"amount":500}""", transaction) }
        reaches(inquire, "n_onInquireResult") {
            service.TransactionInquire("T-1", IInquireResultListener.Stub.asInterface(Remote(inquire)))
        }
        reaches(state, "n_onStateResult") { service.stateRequest("""{"transactionID":"T-1"}""", state) }
    }
}

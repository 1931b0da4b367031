package io.renbeza.client.transaction

import io.renbeza.client.onCardData
import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.ResultHandler
import io.renbeza.client.meta.request.await

/**
 * Card transaction action for a refund, started via the [Caller] companion.
 */
@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
interface RefundTransaction : CardTransactionAction<Transaction> {

    /** The refund parameters, if any. Returns null by default. */
    val parameters: RefundParameters? get() = null

    /** The amount from [parameters], if any; null refunds a late amount. */
    val amount: Amount? get() = parameters?.amount

    /** The card scheme from [parameters], if any. */
    val scheme: Scheme? get() = parameters?.scheme

    /** The POS reference number from [parameters], if any. */
    val posReferenceNumber: String? get() = parameters?.posReferenceNumber

    /** Whether currency conversion is requested, taken from [parameters], if any. */
    val dcc: Boolean? get() = parameters?.dcc?.value

    /**
     * The overloads funnel into the one taking parameters, process and requestCode, as for
     * [PaymentTransaction.Caller].
     */
    companion object Caller : Action.Caller {

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, null, null, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, dcc: Boolean?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            return call(manager, refundParametersOf(amount, scheme, posReferenceNumber, dcc), Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        fun call(manager: TransactionManager, parameters: RefundParameters, @HandledThread callback: CallerCallback<Transaction>): Request? {
            return call(manager, parameters, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        /**
         * The only overload that issues the request; one object is the result handler, the
         * request and abort handler and the refund action.
         */
        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        fun call(manager: TransactionManager, parameters: RefundParameters, process: Action.Caller.Process, requestCode: Long?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            return manager.await(requestCode, process, object : ResultHandler<Transaction>(), RequestHandlerOnRequest, RequestHandlerOnAbort, RefundTransaction {
                override fun toString() = Await.describe(this, "RefundTransaction.call", requestCode, parameters)
                override fun onRequest(request: Request) { callback.onRequest(request) }
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) { callback.onAbort(request, aborted, failure, awaitedResponse) }
                override val parameters: RefundParameters = parameters
                override fun onCardData(request: Request, type: TransactionType, cardData: CardData) { callback.onCardData(request, type, cardData) }
                override fun onSuccess(request: Request, result: Transaction) = callback(result, null)
                // As for payments, the callback gets the failure with any Transaction it carries.
                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = super<ResultHandler>.onFailure(manager, request, failure).also {
                    callback(failure.get(Transaction::class.java), failure)
                }
            })
        }
    }
}

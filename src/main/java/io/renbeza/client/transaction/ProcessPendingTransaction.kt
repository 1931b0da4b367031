/*
 * Processes a pending transaction and reports the outcome to a CallerCallback. The Caller
 * overloads default the request id, receipt tier and request code to null, then hand off to
 * manager.awaitTransaction with an anonymous ProcessPendingTransaction. That object exposes the
 * request id and forwards request, abort, card-data, success and failure events to the callback. A
 * second lambda applies the optional receipt tier to the transaction options.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onCardData
import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.request.awaitTransaction
import kotlin.jvm.JvmStatic

/**
 * Card transaction action that processes a pending transaction, started via the [Caller] companion.
 *
 * An optional receipt tier can be given by the caller.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
interface ProcessPendingTransaction : CardTransactionAction<Transaction?> {

    /**
     * If specified, the request id of the pending transaction to process.
     *
     * Null by default.
     */
    val requestId: String? get() = null

    companion object Caller : Action.Caller {
        /**
         * No request id, receipt tier or request code is passed.
         */
        @JvmStatic @AnyThread @Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
        fun call(manager: TransactionManager, @HandledThread callback: CallerCallback<Transaction>): Boolean =
            call(manager, null, null, null, callback)

        /**
         * Names a pending transaction by request id; the receipt tier and request code stay null.
         */
        @JvmStatic @AnyThread @Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
        fun call(manager: TransactionManager, requestId: String?, @HandledThread callback: CallerCallback<Transaction>): Boolean =
            call(manager, requestId, null, null, callback)

        /**
         * Adds a receipt tier; the request code stays null.
         */
        @JvmStatic @AnyThread @Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
        fun call(manager: TransactionManager, requestId: String?, receipt: Tier?, @HandledThread callback: CallerCallback<Transaction>): Boolean =
            call(manager, requestId, receipt, null, callback)

        /**
         * Every other overload ends here, delegating to awaitTransaction with the handler object
         * and a transaction-options lambda.
         */
        @JvmStatic @AnyThread @Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
        fun call(manager: TransactionManager, requestId: String?, receipt: Tier?, requestCode: Long?, @HandledThread callback: CallerCallback<Transaction>): Boolean =
            manager.awaitTransaction(requestCode, object : ProcessPendingTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {
                // Overrides the interface default of null with the caller's value, which may
                // itself be null.
                override val requestId: String? = requestId
                // In this description a null request id is shown as "first" and a null receipt
                // tier as "no".
                override fun toString() = Await.describe(this, "ProcessPendingTransaction.call", requestCode, "request-id: ${requestId ?: "first"}; receipt: ${receipt ?: "no"}")
                override fun onRequest(request: Request) { callback.onRequest(request) }
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) { callback.onAbort(request, aborted, failure, awaitedResponse) }
                override fun onCardData(request: Request, type: TransactionType, cardData: CardData) { callback.onCardData(request, type, cardData) }
                // The result type is nullable, so the callback can receive a null transaction with
                // no failure.
                override fun onSuccess(request: Request, result: Transaction?) = callback(result, null)
                // Unlike the payment action, a failure always reaches the callback with a null
                // result.
                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = callback(null, failure)
            }, { _, _, transactionOptions ->
                // applies the requested receipt tier, if any, to the transaction options
                if (receipt != null && transactionOptions != null) {
                    // The receipt tier is assigned only when both it and the options are non-null,
                    // so a call without a receipt tier leaves the options unchanged.
                    transactionOptions.receipt = receipt
                }
            })
    }
}

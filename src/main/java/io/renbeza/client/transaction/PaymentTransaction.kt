/*
 * Starts a card payment (purchase) and reports its outcome to a CallerCallback. The Caller
 * overloads form a chain: each shorter overload fills the options it lacks with null and the
 * process with BLOCKING_UNTIL_REQUEST_WITH_PROCESS, and hands off to a longer one. The chain ends
 * in the overload that takes a PurchaseParameters, process and request code. That overload passes
 * manager.await an anonymous PaymentTransaction, which holds the parameters so that the
 * interface's derived properties (amount, scheme, tipping and so on) read from them. The same
 * object forwards request, abort, card-data, success and failure events to the caller's callback.
 */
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
import kotlin.jvm.JvmStatic

/**
 * Card transaction action for a payment (purchase), started via the [Caller] companion.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
interface PaymentTransaction : CardTransactionAction<Transaction> {

    /**
     * The purchase parameters of the payment, if any. Returns null by default.
     */
    val parameters: PurchaseParameters? get() = null

    /**
     * The amount from [parameters], if any.
     */
    val amount: Amount? get() = parameters?.amount

    /**
     * Whether currency conversion is requested, taken from [parameters], if any.
     */
    val dcc: Boolean? get() = parameters?.dcc?.value

    /**
     * The POS reference number from [parameters], if any.
     */
    val posReferenceNumber: String? get() = parameters?.posReferenceNumber

    /**
     * The card scheme from [parameters], if any.
     */
    val scheme: Scheme? get() = parameters?.scheme

    /**
     * The store-card option from [parameters], if any.
     */
    @Require(privileges = [Privileges.STORE_CARD])
    val storeCard: StoreCard? get() = parameters?.storeCard

    /**
     * Whether surcharge is requested, taken from [parameters], if any.
     */
    @Require(privileges = [Privileges.SURPLUS])
    val surcharge: Boolean? get() = parameters?.surcharge?.value

    /**
     * The tipping option from [parameters], if any.
     */
    @Require(privileges = [Privileges.TIPPING])
    val tipping: Tipping? get() = parameters?.tipping?.value

    companion object Caller : Action.Caller {
        /**
         * Shortest overload: for example, call(manager, amount, callback) passes amount and null
         * for scheme, POS reference, store card, surcharge, tipping, dcc and request code, so only
         * the amount reaches the built PurchaseParameters.
         */
        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // The nine positional arguments must match the ten-option overload's parameter order,
            // since several of them share the type Boolean? or are all null here.
            return call(manager, amount, null, null, null, null, null, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Adds the scheme; every later option stays null with the default blocking process.
            return call(manager, amount, scheme, null, null, null, null, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Adds the POS reference number on top of amount and scheme.
            return call(manager, amount, scheme, posReferenceNumber, null, null, null, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Adds the store-card option, which carries its own STORE_CARD privilege requirement.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, null, null, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Adds surcharge; tipping and dcc stay null.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, null, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Adds tipping; only dcc, the process and the request code are still defaulted.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, process: Action.Caller.Process, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Takes an explicit process but no request code, so the request code is passed as
            // null.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, process, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, process: Action.Caller.Process, requestCode: Long?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // purchaseParametersOf takes the options in a different order from this signature (dcc
            // comes before surcharge, tipping and storeCard come last), so each argument must be
            // matched by name and not by position.
            return call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), process, requestCode, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Same options as the ten-option overload, but with the default blocking process and
            // no request code.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Action.Caller.Process, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Parameter-object form with an explicit process; the request code defaults to null.
            return call(manager, parameters, process, null, callback)
        }

        /**
         * Every other overload ends here; the Request? returned by manager.await is passed
         * straight back to the caller.
         */
        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Action.Caller.Process, requestCode: Long?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // The anonymous object is at once the ResultHandler, the request and abort handlers,
            // and the PaymentTransaction action that manager.await receives.
            return manager.await(requestCode, process, object : ResultHandler<Transaction>(), RequestHandlerOnRequest, RequestHandlerOnAbort, PaymentTransaction {
                // The text is built by Await.describe from the action name, the request code and
                // the parameters.
                override fun toString() = Await.describe(this, "PaymentTransaction.call", requestCode, parameters)
                override fun onRequest(request: Request) { callback.onRequest(request) }
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) { callback.onAbort(request, aborted, failure, awaitedResponse) }
                // Overriding parameters is what makes amount, dcc, scheme and the other derived
                // properties return values instead of their null defaults.
                override val parameters: PurchaseParameters = parameters
                override fun onCardData(request: Request, type: TransactionType, cardData: CardData) { callback.onCardData(request, type, cardData) }
                // On success the callback gets the transaction and a null failure.
                override fun onSuccess(request: Request, result: Transaction) = callback(result, null)
                // The base ResultHandler.onFailure runs first, and the callback is invoked
                // afterwards inside also.
                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = super<ResultHandler>.onFailure(manager, request, failure).also {
                    // The result passed with the failure is whatever failure.get yields for the
                    // Transaction class, so the callback can receive a transaction together with
                    // the failure.
                    callback(failure.get(Transaction::class.java), failure)
                }
            })
        }

        @JvmStatic
        @WorkerThread
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // Simplest parameter-object form: blocking process and no request code.
            return call(manager, parameters, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }
    }
}

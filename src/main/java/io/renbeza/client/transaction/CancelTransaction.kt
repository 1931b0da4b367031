package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.call.dispatch
import io.renbeza.client.meta.dispatch.PendingRequest
import io.renbeza.client.meta.dispatch.describe
import java.util.Locale

/**
 * Cancels the transaction with the given [requestId], or the latest transaction if the request ID
 * is `null`.
 *
 * @param requestId the identifier of the transaction to cancel, or `null` for the latest transaction.
 * @param locale the card holder locale to use, or `null` for the default.
 * @param process how the call proceeds with the request.
 * @param requestCode the request code, or `null`.
 * @param callback the callback receiving the cancelled transaction, or the failure.
 */
@Require(Privileges.CANCELLATION)
@DelicateRenbezaApi
interface CancelTransaction : TransactionAction<Transaction>, ProcessingAction<Transaction> {

    /** Identifier of the transaction to cancel, or `null` for the latest transaction. */
    val requestId: String?
        get() = null

    /** @see CancelTransaction */
    companion object Caller : Action.Caller {

        /** @see CancelTransaction */
        @WorkerThread
        @Require(Privileges.CANCELLATION)
        @JvmStatic
        fun call(manager: TransactionManager, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // With no request ID given, the latest transaction is cancelled.
            return call(manager, null, callback)
        }

@WorkerThread
@Require(Privileges.CANCELLATION)
@JvmStatic
fun call(manager: TransactionManager, requestId: String?, @HandledThread callback: CallerCallback<Transaction>): Request? {
    // With no locale, the default card holder locale applies, and the call blocks as described by
    // BLOCKING_UNTIL_REQUEST_WITH_PROCESS.
    return call(manager, requestId, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, callback)
}

@WorkerThread
@Require(Privileges.CANCELLATION)
@JvmStatic
fun call(manager: TransactionManager, requestId: String?, locale: Locale?, @HandledThread callback: CallerCallback<Transaction>): Request? {
    return call(manager, requestId, locale, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, callback)
}

@WorkerThread
@Require(Privileges.CANCELLATION)
@JvmStatic
fun call(manager: TransactionManager, requestId: String?, locale: Locale?, process: Action.Caller.Process, @HandledThread callback: CallerCallback<Transaction>): Request? {
    return call(manager, requestId, locale, process, null, callback)
}

@WorkerThread
@Require(Privileges.CANCELLATION)
@JvmStatic
fun call(manager: TransactionManager, requestId: String?, locale: Locale?, process: Action.Caller.Process, requestCode: Long?, @HandledThread callback: CallerCallback<Transaction>): Request? {
    // The anonymous request is at once a PendingRequest, the CancelTransaction action and an
    // onRequest handler, so one object is dispatched and receives every outcome.
    return manager.dispatch(requestCode, process, object : PendingRequest<Transaction>(), CancelTransaction, RequestHandlerOnRequest {

        // Captured from the call argument; `null` targets the latest transaction.
        override val requestId: String? = requestId

        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            // The base failure handling runs before the caller's callback is invoked.
            super<PendingRequest>.onFailure(manager, request, failure)
            // A failure may still carry a Transaction, so both are passed to the callback; the
            // transaction may be `null`.
            callback(failure.get(Transaction::class.java), failure)
        }

        override fun onRequest(request: Request) {
            callback.onRequest(request)
        }

        override fun onSuccess(request: Request, result: Transaction) {
            callback(result, null)
        }

        override fun toString(): String {
            // `null` values are shown as "latest" and "default" rather than "null".
            return this.describe("CancelTransaction.call", requestCode, "request-id: ${requestId ?: "latest"}; locale: ${locale ?: "default"}")
        }

    }) { _, _, options ->
        // Applies the given locale, if any, as the card holder locale.
        if (locale != null && options != null) {
            // Runs only when both a locale and options are present; otherwise the options are left
            // untouched.
            options.cardHolderLocale(locale, appLocale = true)
        }
    }
}

    }

}

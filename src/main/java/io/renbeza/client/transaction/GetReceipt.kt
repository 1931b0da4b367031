package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.call.enqueue
import io.renbeza.client.meta.dispatch.describe
import java.util.Locale

/**
 * Retrieves the specified transaction in a receipt format with the text of the specified locale.
 *
 * @param requestId the identifier for the transaction to return, not `null`.
 * @param locale the locale to render the receipt in, or default.
 * @param requestCode the request code, or `null`.
 * @param callback the callback receiving the result, or failure.
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetReceipt : TransactionAction<Receipt?> {

    /**
     * Must not be `null`: unlike CancelTransaction, there is no fallback to the latest
     * transaction.
     */
    val requestId: String

    companion object Caller : Action.Caller {

        /** @see GetReceipt */
        @AnyThread
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        @JvmStatic
        fun call(manager: TransactionManager, requestId: String, @HandledThread callback: CallerCallback<Receipt>): Boolean {
            // Uses the default locale and no request code.
            return call(manager, requestId, null, null, callback)
        }

        /** @see GetReceipt */
        @AnyThread
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        @JvmStatic
        fun call(manager: TransactionManager, requestId: String, locale: Locale?, @HandledThread callback: CallerCallback<Receipt>): Boolean {
            return call(manager, requestId, locale, null, callback)
        }

        /** @see GetReceipt */
        @AnyThread
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        @JvmStatic
        fun call(manager: TransactionManager, requestId: String, locale: Locale?, requestCode: Long?, @HandledThread callback: CallerCallback<Receipt>): Boolean {
            // Enqueues rather than dispatches; the trailing lambda configures the options before
            // the request runs.
            return manager.enqueue(requestCode, object : GetReceipt, RequestHandlerOnRequest {

                override val requestId: String = requestId

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The result is always `null` on failure; no receipt is taken from the
                    // failure.
                    callback(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: Receipt?) {
                    // A successful result may itself be `null`; it is passed on with no failure.
                    callback(result, null)
                }

                override fun toString(): String {
                    // The request ID is always present, so only the locale needs a fallback label.
                    return this.describe("GetReceipt.call", requestCode, "request-id: $requestId; locale: ${locale ?: "default"}")
                }

            }) { _, _, options ->
                // Applies the given locale, if any, as the card holder locale.
                if (locale != null && options != null) {
                    // Skipped when options are `null`, in which case the given locale is ignored.
                    options.cardHolderLocale(locale, appLocale = true)
                }
            }
        }

    }

}

/*
 * Defines the action that fetches one transaction by request id, with a static entry point that
 * starts it. call wraps the arguments in a GetTransactionHandler and passes it, with the manager
 * and request code, to ModelMessageCompanion.call. It also supplies a lambda that sets receipt
 * options on the transaction request options it is given. The single locale argument controls both
 * the receipt tier and the card holder locale.
 */
package io.renbeza.client.transaction

import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.request.ModelMessageCompanion
import java.util.Locale
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Gets a single transaction by its request id.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
interface GetTransaction : TransactionAction<Transaction?> {

    val requestId: String

    companion object Caller : Action.Caller {

        /**
         * Sets the receipt tier and the card holder locale from the given locale.
         */
        private fun applyReceiptOptions(locale: Locale?, request: Request?, options: RequestOptions?, requestOptions: TransactionRequestOptions?) {
            // With locale = Locale.US the receipt tier is LOCAL, and with no locale it is REMOTE.
            // When requestOptions is null, neither line changes anything.
            requestOptions?.receipt = if (locale == null) Tier.REMOTE else Tier.LOCAL
            requestOptions?.cardHolderLocale(locale, appLocale = false)
        }

        /**
         * @see [GetTransaction]
         * @see [TransactionAction]
         */
        @Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
        @JvmStatic
        @JvmOverloads
        @AnyThread
        fun call(manager: TransactionManager, requestId: String, locale: Locale? = null, requestCode: Long? = null, @HandledThread callback: CallerCallback<Transaction>): Boolean {
            // The same locale goes to the handler, which uses it only in its description, and to
            // the receipt options lambda. The Boolean comes straight from
            // ModelMessageCompanion.call.
            return ModelMessageCompanion.call(manager, requestCode, GetTransactionHandler(requestId, callback, requestCode, locale)) { request, options, requestOptions ->
                applyReceiptOptions(locale, request, options, requestOptions)
            }
        }

    }

}

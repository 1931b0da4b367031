/*
 * Keeps an older name for the cancel action. The interface extends CancelTransaction, and its
 * Caller overloads fill in defaults and pass the call down the chain. The last overload hands
 * every argument unchanged to CancelTransaction.call. Missing arguments become a null request ID,
 * a null locale, BLOCKING_UNTIL_REQUEST_WITH_PROCESS and a null request code.
 */
package io.renbeza.client.transaction

import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import java.util.Locale

/**
 * Because it extends CancelTransaction, any implementation of this interface is also accepted
 * wherever a CancelTransaction is expected.
 */
@Deprecated("Renamed to CancelTransaction.")
interface CancellationTransaction : CancelTransaction {

    /** @see CancellationTransaction */
    @Deprecated("Use CancelTransaction.")
    companion object Caller : Action.Caller {

        @WorkerThread
        @Require(Privileges.CANCELLATION)
        @JvmStatic
        fun call(manager: TransactionManager, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // A null request ID selects the latest transaction, which the description in
            // CancelTransaction shows as "latest".
            return call(manager, null, callback)
        }

        @WorkerThread
        @Require(Privileges.CANCELLATION)
        @JvmStatic
        fun call(manager: TransactionManager, requestId: String?, @HandledThread callback: CallerCallback<Transaction>): Request? {
            // With a null locale, the card holder locale option is never set, so the default stays
            // in place.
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
            // Every overload ends here, so both names return the same Request? result and
            // callbacks.
            return CancelTransaction.call(manager, requestId, locale, process, requestCode, callback)
        }

    }

}

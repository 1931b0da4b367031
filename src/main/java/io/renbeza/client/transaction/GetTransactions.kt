/*
 * Defines the action that fetches a list of transactions, optionally filtered by batch number,
 * origin tier and entity, with a static entry point. The filter properties default to null on the
 * interface. call builds a GetTransactionsHandler holding the filters, callback and request code,
 * passes it with the manager to ModelMessageCompanion.call, and returns that call's Boolean.
 * Unlike GetTransaction.call, it supplies no request-options lambda.
 */
package io.renbeza.client.transaction

import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Privileges
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.request.ModelMessageCompanion
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Retrieves up to [TRANSACTION_LIMIT] transactions.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
interface GetTransactions : TransactionAction<List<Transaction>> {

    val origin: Tier? get() = null

    /**
     * @see Entity
     */
    val entity: Entity? get() = null

    val batchNumber: String? get() = null

    /**
     * @see [GetTransactions]
     * @see [Action]
     */
    companion object Caller : Action.Caller {
        /**
         * GetTransactionsHandler passes this value to PagedRequest as its limit.
         */
        const val TRANSACTION_LIMIT = 1000

        /**
         * @see [GetTransactions]
         * @see [Action]
         */
        @Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
        @JvmStatic
        @JvmOverloads
        @AnyThread
        fun call(manager: TransactionManager,
                 batchNumber: String? = null,
                 origin: Tier? = null,
                 entity: Entity? = null,
                 requestCode: Long? = null,
                 @HandledThread callback: CallerCallback<List<Transaction>>): Boolean {
            // The argument order differs from call's parameters: entity and origin come before
            // batchNumber to match the handler's constructor.
            return ModelMessageCompanion.call(manager, requestCode,
                    GetTransactionsHandler(entity, origin, batchNumber, callback, requestCode)
            )
        }

    }

}

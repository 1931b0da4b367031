package io.renbeza.client.samples

import androidx.annotation.AnyThread

import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Tier
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * Each sample returns the Boolean from its underlying call unchanged, and reports the outcome
 * later through the client log from the callback.
 */
object GetTransactionCallSamples {

    /**
     * Failure is checked first, so it is reported even when batches is also non-null. A null list
     * and an empty list both log as no batches.
     */
    private fun reportBatches(log: Logger, client: Client, batches: List<Batch>?, failure: Failure?) = when {
        failure != null -> log(failure.asFailureException(), "Could not get batches")
        batches.isNullOrEmpty() -> log("No batches")
        else -> {
            // Here batches is non-null because isNullOrEmpty returned false above.
            log("Got %d batch(es): %s", batches!!.size, batches)

            // example of chaining sample calls
            getTransactionsSample(client, batches[0].batchNumber)
        }
    }

    /**
     * Entity takes precedence over origin in the logged label. When both are null, the label logs
     * as null.
     */
    private fun reportTransactions(log: Logger, batchNumber: String?, entity: Entity?, origin: Tier?, transactions: List<Transaction>?, failure: Failure?) = when {
        failure != null -> log(failure.asFailureException(), "Could not get transactions: (%s, %s)", batchNumber,  entity ?: origin)
        transactions.isNullOrEmpty() -> log("No transactions: (%s, %s)", batchNumber, entity ?: origin)
        else -> {
            log("Got %d transaction(s): (%s, %s) -> %s", transactions!!.size, batchNumber, entity ?: origin, transactions)
        }
    }

    private fun reportTransaction(log: Logger, requestId: String, transaction: Transaction?, failure: Failure?) = when {
        failure != null -> log(failure.asFailureException(), "Could not get transaction: %s", requestId)
        // A null transaction without a failure means the request ID matched nothing.
        transaction == null -> log("No such transaction: %s", requestId)
        else -> {
            log("Got transaction: %s -> %s", requestId, transaction)
        }
    }

    private fun reportReceipt(log: Logger, requestId: String, locale: Locale?, receipt: Receipt?, failure: Failure?) = when {
        failure != null -> log(failure.asFailureException(), "Could not get receipt: %s", requestId)
        receipt == null -> log("No such receipt: %s", requestId)
        // A receipt in a locale other than the one requested is logged as its own outcome, not as
        // a failure. With no locale requested, any receipt locale is accepted.
        locale != null && locale != receipt.locale -> log("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
        else -> log("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
    }

    private fun reportTransactionWithReceipt(log: Logger, requestId: String, locale: Locale, transaction: Transaction?, failure: Failure?) = when {
        failure != null -> log(failure.asFailureException(), "Could not get transaction: %s", requestId)
        transaction == null -> log("No such transaction: %s", requestId)
        // A transaction without a receipt has a null receipt locale, which never equals the
        // non-null locale. It therefore lands here, so the else branch only runs with a receipt
        // present.
        locale != transaction.receipt?.locale -> log("Got transaction with localised receipt in different locale: %s -> %s -> %s: (%s): %s", requestId, transaction, transaction.receipt?.locale, locale, transaction.receipt)
        else -> {
            log("Got transaction with localised receipt: %s -> %s -> %s: %s", requestId, transaction, transaction.receipt!!.locale, transaction.receipt)
            // The formatted receipt is logged as a separate entry after the summary line.
            log(transaction.receipt!!.format())
        }
    }

    /**
     * This is identical to calling [GetBatches.call], with the outcome reported to the log of the client.
     */
    @JvmStatic
    @AnyThread
    fun getBatchesSample(client: Client, requestCode: Long? = null): Boolean {

        // Get a log to report back with.
        val log = client.log

        // The return value is the call's own result, and the report runs only when the callback
        // fires.
        return GetBatches.call(client.transactionManager, requestCode) { batches, failure ->
            reportBatches(log, client, batches, failure)
        }
    }

    /**
     * This is identical to calling [GetReceipt.call], with the outcome reported to the log of the client.
     */
    @JvmStatic
    @AnyThread
    fun getReceiptSample(client: Client, requestId: String, locale: Locale? = null, requestCode: Long? = null): Boolean {

        // Get a log to report back with.
        val log = client.log

        // Get the receipt of the request.
        return GetReceipt.call(client.transactionManager, requestId, locale, requestCode) { receipt, failure ->
            reportReceipt(log, requestId, locale, receipt, failure)
        }
    }

    /**
     * This is identical to calling [GetTransaction.call], with the outcome reported to the log of the client.
     */
    @JvmStatic
    @AnyThread
    fun getTransactionSample(client: Client, requestId: String, requestCode: Long? = null): Boolean {

        // Get a log to report back with.
        val log = client.log

        // Get the transaction of the request.
        return GetTransaction.call(client.transactionManager, requestId, requestCode = requestCode) { transaction, failure ->
            reportTransaction(log, requestId, transaction, failure)
        }
    }

    /**
     * Gets the transaction specified and the associated receipt, in the
     * specified locale.
     *
     * The caller has registered a [CallerCallback] to respond when the
     * call has been completed, or the call can fail.
     */
    @JvmStatic
    @AnyThread
    fun getTransactionWithReceiptSample(client: Client, requestId: String, locale: Locale, requestCode: Long? = null): Boolean {

        // Get a log to report back with.
        val log = client.log

        // Get the transaction of the request with its receipt.
        return GetTransaction.call(client.transactionManager, requestId, locale, requestCode) { transaction, failure ->
            reportTransactionWithReceipt(log, requestId, locale, transaction, failure)
        }
    }

    /**
     * Gets the transactions, optionally filtered by batch number, origin and entity.
     *
     * The caller has registered a [CallerCallback] to respond when the
     * call has been completed, or the call can fail.
     */
    @JvmStatic
    @AnyThread
    fun getTransactionsSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null, requestCode: Long? = null): Boolean {

        // Get a log to report back with.
        val log = client.log

        // Get the transactions matching the filters.
        return GetTransactions.call(client.transactionManager, batchNumber, origin, entity, requestCode) { transactions, failure ->
            reportTransactions(log, batchNumber, entity, origin, transactions, failure)
        }
    }
}

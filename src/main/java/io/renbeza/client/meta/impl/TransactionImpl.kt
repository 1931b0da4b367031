/*
 * Holds a reported transaction as values. Of these, only the receipt can be replaced after
 * construction, and only by code in this module. Ordering is by date, then request id. immutable()
 * follows the final flag of the state, and output goes through textOutput with the toString text.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.textOutput
import io.renbeza.client.Entity
import io.renbeza.client.OutputType
import io.renbeza.client.Tier
import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Dcc
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Tip
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import java.util.Objects

/**
 * A transaction as the Renbeza app reports it. A transaction is identified by its entity and
 * request id (one without a request id only by itself); a processing one may still change.
 */
class TransactionImpl(
    override val entity: Entity,
    override val requestId: String?,
    override val batchType: BatchType? = null,
    override val processor: PaymentProcessor? = null,
    override val acquirer: Acquirer? = null,
    override val store: Store? = null,
    override val storeId: Long,
    override val terminalId: String? = null,
    override val acquirerStoreId: String? = null,
    override val posReferenceNumber: String? = null,
    override val cardToken: CardToken? = null,
    override val loyaltyToken: LoyaltyToken? = null,
    override val partialPan: String? = null,
    override val type: TransactionType,
    override val state: TransactionState,
    override val aid: Aid,
    override val scheme: Scheme? = null,
    override val amount: Amount,
    override val cvm: TransactionCvm,
    override val tip: Tip? = null,
    override val dcc: Dcc? = null,
    override val date: Long,
    receipt: Receipt? = null,
    override val receiptToken: ReceiptToken? = null,
    override val cardStored: Boolean? = null,
    override val surcharge: Long? = null,
    override val origin: Tier,
    override val appData: PersistableBundle? = null,
    override val batchNumber: String,
    override val auditNumber: String,
    override val par: String? = null,
    override val posData: PersistableBundle? = null,
) : Transaction {

    /** The receipt, once rendered from the receipt data the app sent with this transaction. */
    override var receipt: Receipt? = receipt
        /**
         * Outside callers see a read-only property. Because of this setter, a receipt can still be
         * attached within the module even after immutable() reports true.
         */
        internal set


    /**
     * True exactly when state.final is true, so a processing transaction reports false.
     */
    override fun immutable(): Boolean = state.final

    /**
     * Earlier dates sort first. On equal dates, request ids decide, and compareValuesBy orders a
     * null id before any non-null one.
     */
    override fun compareTo(other: Transaction): Int = compareValuesBy(this, other, Transaction::date, Transaction::requestId)

    /**
     * Two distinct objects with null request ids are never equal, even for the same entity. Only
     * TransactionImpl qualifies here, so from this side it is never equal to a TransactionResult
     * wrapping it.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is TransactionImpl && requestId != null && requestId == other.requestId && entity == other.entity

    /**
     * Uses the same fields as equals. All null-id transactions of one entity therefore share a
     * hash while staying unequal.
     */
    override fun hashCode(): Int = Objects.hash(entity, requestId)

    /** For example "Transaction[r1: PURCHASE COMPLETED 2000 DKK; NETS]". */
    override fun toString(): String = "Transaction[$requestId: ${type.name} ${state.name} $amount; ${processor?.name}]"

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
}

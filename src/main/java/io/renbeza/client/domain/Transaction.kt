package io.renbeza.client.domain

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.Tier
import java.util.concurrent.TimeUnit

/**
 * A complete or incomplete transaction.
 */
interface Transaction : Pos, Output, Comparable<Transaction> {

    val entity: Entity

    /**
     * The request id, if any.
     */
    val requestId: String?

    /**
     * The [BatchType].
     */
    val batchType: BatchType?

    /**
     * The [PaymentProcessor].
     */
    val processor: PaymentProcessor?

    /**
     * The [Acquirer] that was involved in the transaction.
     */
    val acquirer: Acquirer?

    /**
     * The [Store], if any.
     */
    val store: Store?

    /**
     * The id of the store.
     */
    val storeId: Long

    /**
     * The terminal id, if any.
     */
    val terminalId: String?

    /**
     * The acquirer's store id, if any.
     */
    val acquirerStoreId: String?

    /**
     * The point of sale reference number, if any.
     */
    val posReferenceNumber: String?

    /**
     * The [CardToken].
     */
    val cardToken: CardToken?

    /**
     * The [LoyaltyToken].
     */
    val loyaltyToken: LoyaltyToken?

    /**
     * The "Partial Primary Account Number".
     */
    val partialPan: String?

    /**
     * The [TransactionType].
     */
    val type: TransactionType

    /**
     * The [TransactionState].
     */
    val state: TransactionState

    /**
     * The [Aid] used for this transaction.
     */
    val aid: Aid

    /**
     * The type of [Scheme] that was used.
     */
    val scheme: Scheme?

    /**
     * The [Amount].
     */
    val amount: Amount

    /**
     * The [TransactionCvm].
     */
    val cvm: TransactionCvm

    /**
     * The [Tip], if any.
     */
    val tip: Tip?

    /**
     * The [Dcc].
     */
    val dcc: Dcc?

    /**
     * The [system time in milliseconds](System.currentTimeMillis) of this transaction.
     */
    val date: Long

    /**
     * The [Receipt].
     */
    val receipt: Receipt?

    /**
     * The [ReceiptToken].
     */
    val receiptToken: ReceiptToken?

    /**
     * Was the payment card stored as a token.
     */
    val cardStored: Boolean?

    /**
     * The surcharge, if any.
     */
    val surcharge: Long?

    /**
     * The origin of the transaction.
     */
    val origin: Tier

    /**
     * The application data.
     */
    val appData: PersistableBundle?

    /**
     * The payment processor's batch number.
     */
    val batchNumber: String

    /**
     * The payment processor's audit number.
     */
    val auditNumber: String

    /**
     * The PAR, if any.
     */
    val par: String?

    /**
     * The age of the transaction in the given [unit].
     */
    fun age(unit: TimeUnit = TimeUnit.MILLISECONDS): Long =
            unit.convert(System.currentTimeMillis() - date, TimeUnit.MILLISECONDS)

    /**
     * Implementations define the ordering used when sorting transactions.
     */
    override fun compareTo(other: Transaction): Int

    /**
     * Equal transactions must return equal hash codes, or hash-based collections lose them.
     */
    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    /**
     * Comes from Output and is redeclared here alongside the other overrides.
     */
    override fun immutable(): Boolean

    /**
     * The nullable result lets an implementation return null instead of output of the requested
     * type.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

    @Deprecated(message = "Replace with receiptToken.", replaceWith = ReplaceWith("receiptToken"))
    val receiptId: ReceiptToken?
        get() = receiptToken

    /**
     * Like receiptId above, this alias only reads through to the newer property and stores nothing
     * of its own, so both always return the same value.
     */
    @Deprecated(message = "Replace with loyaltyToken.", replaceWith = ReplaceWith("loyaltyToken"))
    val loyaltyId: LoyaltyToken?
        get() = loyaltyToken
}

package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.util.Currency

/**
 * A batch of transactions.
 */
interface Batch : Output, Comparable<Batch> {

    /** The number of this batch. */
    val batchNumber: String

    /** The date of this batch. */
    val date: Long

    /** The amount of this batch. */
    val amount: Amount

    /** The surcharges of this batch, if any. */
    val surcharges: Amount?

    /** The tips of this batch, if any. */
    val tips: Amount?

    /** The currency of this batch. */
    val currency: Currency

    /** The type of this batch. */
    val batchType: BatchType?

    override fun equals(other: Any?): Boolean

    /**
     * Abstract so implementations must keep hashCode consistent with their own equals.
     */
    override fun hashCode(): Int

    /**
     * Ordering is left to implementations; sorted collections of batches depend on it agreeing
     * with equals.
     */
    override operator fun compareTo(other: Batch): Int
    override fun toString(): String

    /**
     * Encodes this object as a property, serialization, or string.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}

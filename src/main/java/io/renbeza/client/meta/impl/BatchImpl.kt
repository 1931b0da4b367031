/*
 * Holds one reported batch as plain values. Equality and hashing rest on batch number and type,
 * ordering on date then batch number, and output is built from the toString text.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.OutputType
import io.renbeza.client.textOutput
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.BatchType
import java.util.Currency
import java.util.Objects

/** A batch of transactions as the Renbeza app reports it: its number, date and totals. */
class BatchImpl(
    override val batchNumber: String,
    override val date: Long,
    override val amount: Amount,
    override val surcharges: Amount?,
    override val tips: Amount?,
    override val batchType: BatchType?,
) : Batch {

    override val currency: Currency get() = amount.currency

    /**
     * Date and amounts are not compared, so two reports of one batch with different totals count
     * as equal. The other side may be any Batch, not only a BatchImpl.
     */
    override fun equals(other: Any?): Boolean = other is Batch && other.batchNumber == batchNumber && other.batchType == batchType

    override fun hashCode(): Int = Objects.hash(batchNumber, batchType)

    override fun compareTo(other: Batch): Int = compareValuesBy(this, other, Batch::date, Batch::batchNumber)

    override fun toString(): String = "Batch[$batchNumber: ${amount.minor} $currency]"

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
}

/*
 * Carries the card read for a transaction and turns it into output. appendTo writes the fields in
 * a fixed order into any OutputBuilder, and toOutput picks a builder by the delegate of the
 * requested type, answers the short and string forms directly, or hands every other type to
 * render. Equality and hashing look at the AIDs, processor, amount, currency and device kind, but
 * never at the transaction type or card locales.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.AidAppendable
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localise
import io.renbeza.client.meta.dispatch.parseJson
import io.renbeza.client.meta.dispatch.render
import java.util.Currency
import java.util.Locale
import java.util.Objects

/**
 * The card read for a card transaction, as the card data event reports it.
 *
 * @param processorName the name of the payment processor the card is acquired by.
 * @param transactionType the type of the transaction the card is read for.
 */
class CardDetails(
    override val aid: Aid,
    override val acquirerAid: AcquirerAid,
    val processorName: String,
    val transactionType: TransactionType,
    override val amount: Amount? = null,
    override val cardCurrency: Currency? = null,
    override val cardLocales: Map<String, Locale>? = null,
    override val consumerDevice: Boolean = false
) : CardData, AidAppendable {

    /**
     * The alternate and index passed in are not forwarded to add. acquirerAid is always added with
     * alternate = true, whatever the caller asked for.
     */
    override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder
            .add("aid", aid)
            .add("acquirerAid", acquirerAid, alternate = true)
            .add("processor", processorName)
            .add("transactionType", transactionType.name)
            .add("amount", amount, false)
            .add("cardCurrency", cardCurrency, false)
            .add("cardLocales", cardLocales, false)
            .add("consumerDevice", consumerDevice)

    /** Equal card data has the same AIDs, processor, amount, currency and device kind. */
    override fun equals(other: Any?): Boolean = when {
        // Only another CardDetails can be equal, not some other CardData implementation.
        other !is CardDetails -> false
        this === other -> true
        else -> aid == other.aid && acquirerAid == other.acquirerAid && processorName == other.processorName &&
                amount == other.amount && cardCurrency == other.cardCurrency && consumerDevice == other.consumerDevice
    }

    /**
     * Hashes aid, processor and amount, which are a subset of what equals compares, so equal
     * objects still get equal hashes.
     */
    override fun hashCode(): Int = Objects.hash(aid, processorName, amount)

    /** For example "A0000000041010@NETS (2000 DKK)". */
    override fun toString(): String = "$aid@$processorName${amount?.let { " ($it)" } ?: ""}"

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? =
        when (type.delegate()) {
            // The short form is the bare AID text, for example A0000000041010, without processor
            // or amount.
            OutputTypes.SHORT_STRING -> aid.aid as T
            OutputTypes.STRING -> toString() as T
            OutputTypes.JSON -> appendTo(JsonOutput(type as OutputType<String>), alternate, index).build() as T
            // Renders JSON text through a recursive call with a localised JSON type, then parses
            // that text back into an object.
            OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
            // Unlike the JSON and bundle builders, the CSV builder is also given the index.
            OutputTypes.CSV -> appendTo(CsvOutput(type as OutputType<String>, index), alternate, index).build() as T
            OutputTypes.BUNDLE -> appendTo(BundleOutput(type as OutputType<PersistableBundle>), alternate, index).build() as T
            else -> type.render(this, alternate, index, logLevel, tag)
        }

}

/*
 * Carries one dynamic currency conversion quote and renders it in several output forms. Every
 * structured form (CSV, JSON, bundle) goes through Formatter.addFields, which writes the same six
 * fields in a fixed order into the OutputBuilder that wraps the target; build then produces the
 * result. toOutput picks the form from the delegate of the requested OutputType, and one shared
 * Formatter serves all instances.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Dcc
import io.renbeza.client.meta.dispatch.AidAppendable
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localise
import io.renbeza.client.meta.dispatch.parseJson
import io.renbeza.client.meta.dispatch.render
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Date
import java.util.Objects

class DccQuote(
    override val amount: Amount,
    override val provider: String,
    override val exchangeRate: Double,
    override val exchangeRateSource: String,
    override val exchangeRateDate: Long,
    override val markup: Double?
) : Dcc, AidAppendable {

    /**
     * exchangeRateDate is read as milliseconds since the epoch. The Date is built on first read
     * and then cached, and the NONE mode adds no locking, so concurrent first reads may each build
     * one.
     */
    val date by lazy(LazyThreadSafetyMode.NONE) { Date(exchangeRateDate) }

    override fun <T> appendTo(
        builder: OutputBuilder<T>,
        alternate: Boolean,
        index: Int?
    ) = formatter.addFields(builder, this, alternate, index)

    override fun equals(other: Any?): Boolean {
        if (other !is DccQuote) {
            return false
        }
        if (this === other) {
            return true
        }
        return amount == other.amount && provider == other.provider && exchangeRate == other.exchangeRate &&
            exchangeRateSource == other.exchangeRateSource && exchangeRateDate == other.exchangeRateDate &&
            markup == other.markup
    }

    // Hashes only a subset of the fields compared in equals.
    override fun hashCode() = Objects.hash(amount, provider, exchangeRateSource)

    companion object {
        @JvmField
        val formatter = Formatter()
    }

    class Formatter {
        /**
         * The order of these calls fixes the field order in CSV, JSON and bundle output; the
         * alternate flag reaches only the rate and date entries.
         */
        fun <T> addFields(
            builder: OutputBuilder<T>,
            dcc: DccQuote,
            alternate: Boolean,
            index: Int?
        ): OutputBuilder<T> =
            builder
                .add("amount", dcc.amount)
                .add("exchangeRate", dcc.exchangeRate, alternate = alternate)
                .add("exchangeRateSource", dcc.exchangeRateSource)
                .add("exchangeRateDate", dcc.date, alternate = alternate)
                .add("provider", dcc.provider)
                .add("markup", dcc.markup, false)

        fun toBundle(
            dcc: DccQuote,
            bundle: OutputType<PersistableBundle>,
            alternate: Boolean
        ): PersistableBundle = addFields(BundleOutput(bundle), dcc, alternate, null).build()

        /**
         * Amount text followed by the rate in brackets; for example, an amount printing as 10.00
         * with rate 1.08 gives 10.00 (1.08).
         */
        fun shortString(dcc: DccQuote): String = "${dcc.amount} (${dcc.exchangeRate})"

        /**
         * The index goes both to CsvOutput and to addFields, while the bundle and JSON paths pass
         * null.
         */
        fun toText(dcc: DccQuote, csv: OutputType<String>, alternate: Boolean, index: Int?) =
            addFields(CsvOutput(csv, index), dcc, alternate, index).build()

        fun toJson(dcc: DccQuote, json: OutputType<String>, alternate: Boolean) =
            addFields(JsonOutput(json), dcc, alternate, null).build()

        /**
         * Labelled Dcc and lists amount, provider, source and rate only; date and markup are left
         * out.
         */
        fun describe(dcc: DccQuote) = ObjectFormatter.format(
            dcc, "Dcc", arrayOf(dcc.amount, dcc.provider, dcc.exchangeRateSource, dcc.exchangeRate)
        )
    }

    override fun toString() = formatter.describe(this)

    /**
     * Each unchecked cast holds only if the type's T matches what that branch yields: String for
     * the text forms and PersistableBundle for BUNDLE. Types not listed fall back to render.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T? = when (type.delegate()) {
        OutputTypes.SHORT_STRING -> formatter.shortString(this) as T
        OutputTypes.STRING -> (if (alternate) formatter.shortString(this) else formatter.describe(this)) as T
        OutputTypes.JSON -> formatter.toJson(this, type as OutputType<String>, alternate) as T
        // Builds the JSON string through the JSON branch with the type localised from this
        // request, then parses it into an object.
        OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
        OutputTypes.CSV -> formatter.toText(this, type as OutputType<String>, alternate, index) as T
        OutputTypes.BUNDLE -> formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        else -> type.render(this, alternate, index, logLevel, tag)
    }
}

package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.ReceiptFields
import io.renbeza.client.meta.format.TemplateKey
import io.renbeza.client.meta.format.TextRenderer
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Row
import java.util.Locale

/**
 * A [Receipt] of [transaction] rendered from [layout] (picked by [key]) and [values] to [lines].
 * Blocks, rows and other widths are rendered again from copies of both, so the receipt never
 * changes. Block A holds its DCC rows (A_DCC), B likewise. Without a [store], it is the one the
 * STORE_ fields describe; one in no country known from them or the locale throws on first read.
 */
class ReceiptImpl(
    val key: TemplateKey,
    val layout: ReceiptLayout,
    val values: LocalisedFields,
    val lines: List<String>,
    private val transaction: Transaction,
    store: Store? = transaction.store,
) : Receipt {

    override val store: Store by lazy { store ?: storeOf(values, transaction) }

    override val templateId: String get() = "$key"
    override val entity: Entity get() = transaction.entity
    override val locale: Locale get() = layout.locale ?: values.locale
    override val receiptToken: ReceiptToken? get() = transaction.receiptToken
    override val state: TransactionState get() = transaction.state
    override val scheme: Scheme? get() = transaction.scheme
    override val requestId: String get() = transaction.requestId.orEmpty()
    override val posData: PersistableBundle? get() = transaction.posData
    override val minWidthInChars: Int get() = layout.minWidth
    override val rows: Int get() = layout.rowCount

    override fun get(field: String): String = values.getValueOr(field, "")

    override fun get(block: Char, width: Int?): String =
        ReceiptLayout.blockOf(block)?.let { b -> render(layout.rows.filter { it.block?.name?.substringBefore('_') == b.name }, width) }.orEmpty()

    override fun get(row: Int, width: Int?): String = layout.rowAt(row)?.let { render(listOf(it), width) }.orEmpty()

    override fun name(field: String): String = values.getText(field)

    /**
     * The separator rows of the layout (SEPARATOR, default "-") print [blockSeparator], null leaves
     * them out; without [includeStore] the STORE_ fields are left out.
     */
    override fun format(width: Int?, includeStore: Boolean, blockSeparator: Char?): String {
        val separator = blockSeparator?.toString().orEmpty()
        return if (width == null && includeStore && separator == (values.getRawValue(ReceiptFields.SEPARATOR) ?: "-")) lines.joinToString("\n")
            else render(layout.rows, width, separator, includeStore)
    }

    override fun immutable(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = when (type.delegate()) {
        OutputTypes.STRING, OutputTypes.SHORT_STRING -> format() as T
        else -> null
    }

    /** For example "Receipt[r1: (NETS,null,en_GB) COMPLETED]". */
    override fun toString(): String = "Receipt[$requestId: $templateId ${state.name}]"

    /** [rows] as a layout of their own (copied, as a layout takes its rows over) rendered from a copy of the values. */
    private fun render(rows: List<Row>, width: Int?, separator: String? = null, store: Boolean = true): String {
        val data = values.filter { store || !it.startsWith("STORE_") }.associateWith { values.getField(it) }
        val copy = LocalisedFields(values.locale, values.transactionState, values.states, data, values.strict, values.delegate, values.localiser)
        separator?.let { copy.put(ReceiptFields.SEPARATOR, it) }
        return TextRenderer().render(ReceiptLayout(rows.map { Row(it.items, it.numbered) }, layout.minWidth, padChar = layout.padChar,
            locale = layout.locale, dateFormat = layout.dateFormat, timeFormat = layout.timeFormat, displayCurrency = layout.displayCurrency),
            copy, width ?: layout.minWidth).joinToString("\n")
    }

    private companion object {
        fun storeOf(values: LocalisedFields, transaction: Transaction) = StoreImpl(transaction.storeId, values[ReceiptFields.STORE_NAME], null,
            values[ReceiptFields.STORE_ADDRESS], values[ReceiptFields.STORE_CITY], values[ReceiptFields.STORE_ZIP],
            Country.of(values[ReceiptFields.STORE_COUNTRY]) { Country[values.locale] }, values.getRawValue(ReceiptFields.STORE_PHONE),
            values.getRawValue(ReceiptFields.STORE_BRN), emptySet(), transaction.acquirerStoreId.orEmpty(), null)

        operator fun LocalisedFields.get(field: String) = getValueOr(field, "")
    }
}

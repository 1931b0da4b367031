package io.renbeza.client.domain

import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.util.Locale

/**
 * The [Receipt] describes transaction receipts in an abstract, presentation independent manner.
 * A [Receipt] consists of key-value [fields][Keys.fields], [rows][Keys.rows], and
 * [blocks][Keys.blocks].
 *
 * A [Receipt] may be converted to an [Output] using [toOutput].
 */
interface Receipt : Pos, Output {

    /**
     * The id of the template used to produce this [Receipt].
     */
    val templateId: String

    /**
     * The entity of the receipt.
     */
    val entity: Entity

    /**
     * The locale in which the receipt was formatted.
     */
    val locale: Locale

    /**
     * The token of the receipt, if any.
     */
    val receiptToken: ReceiptToken?

    /**
     * Same as [receiptToken].
     */
    @Suppress("DEPRECATION")
    @Deprecated("Use receiptToken")
    val receiptId: ReceiptId?
        get() = receiptToken

    /**
     * Returns the [Store] details of the [Receipt].
     */
    val store: Store

    /**
     * The state of the transaction that produced the [Receipt].
     */
    val state: TransactionState

    /**
     * Returns the payment [Scheme] for this [Receipt], if any.
     */
    val scheme: Scheme?

    /**
     * The requestId that produced the [Receipt].
     */
    val requestId: String

    /**
     * Specifies the minimum width in characters for the [Receipt].
     */
    val minWidthInChars: Int

    /**
     * Returns the number of rows in the [Receipt].
     */
    val rows: Int

    /**
     * Returns the value of the given [field].
     */
    operator fun get(field: String): String

    /**
     * Renders the block at its natural width; a null width means no fitting.
     */
    operator fun get(block: Char): String = get(block, null)

    /**
     * A non-null width fits the block's text to that many characters; null leaves it unfitted.
     */
    operator fun get(block: Char, width: Int?): String

    /**
     * Renders the row at its natural width; a null width means no fitting.
     */
    operator fun get(row: Int): String = get(row, null)

    /**
     * A non-null width fits the row's text to that many characters; null leaves it unfitted.
     */
    operator fun get(row: Int, width: Int?): String

    /**
     * Returns the textual name description for the given [field].
     */
    fun name(field: String): String

    /**
     * Returns the formatted receipt, optionally fitted to the given [width], including the store
     * details if [includeStore] is set and with blocks separated by [blockSeparator].
     */
    fun format(width: Int? = null, includeStore: Boolean = true, blockSeparator: Char? = '-'): String

    /**
     * Redeclared here so every receipt implementation must report whether it is immutable itself.
     */
    override fun immutable(): Boolean

    /**
     * Produces an [Output] of the given [type] for this [Receipt]; returns `null` if this is
     * unsupported by the underlying implementation.
     *
     * @param tag optionally tag the [Output] with the given label
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

    override fun toString(): String

    /**
     * Keys contains a snapshot of the text keys used to identify receipt fields, rows, and blocks.
     *
     * @see [Receipt]
     */
    @Suppress("unused")
    companion object Keys : Iterable<String> {

        /**
         * Fixed fallback only; the per-receipt minimum is given by minWidthInChars.
         */
        @Deprecated("Deprecated")
        const val MIN_WIDTH_IN_CHARS = 24

        /**
         * These three block keys are exactly the contents of blocks, and are valid arguments to
         * get(Char).
         */
        const val BLOCK_S: Char = 'S'
        const val BLOCK_A: Char = 'A'
        const val BLOCK_B: Char = 'B'

        /**
         * Row keys are opaque values. They exist only to populate the deprecated rows set.
         */
        @Deprecated("Deprecated")
        const val ROW_1 = 101058054
        @Deprecated("Deprecated")
        const val ROW_2 = 134744072
        @Deprecated("Deprecated")
        const val ROW_3 = 336860180
        @Deprecated("Deprecated")
        const val ROW_4 = 353703189
        @Deprecated("Deprecated")
        const val ROW_5 = 370546198
        @Deprecated("Deprecated")
        const val ROW_6 = 387389207
        @Deprecated("Deprecated")
        const val ROW_7 = 404232216
        @Deprecated("Deprecated")
        const val ROW_8 = 421075225
        @Deprecated("Deprecated")
        const val ROW_9 = 454761243
        @Deprecated("Deprecated")
        const val ROW_10 = 471604252
        @Deprecated("Deprecated")
        const val ROW_11 = 488447261
        @Deprecated("Deprecated")
        const val ROW_12 = 505290270
        @Deprecated("Deprecated")
        const val ROW_13 = 522133279
        @Deprecated("Deprecated")
        const val ROW_14 = 538976288
        @Deprecated("Deprecated")
        const val ROW_15 = 555819297

        // the main transaction fields that may appear on a Receipt

        const val FIELD_TIME = "TIME"
        const val FIELD_TYPE = "TYPE"
        /**
         * Although deprecated, it is still listed in fields, so contains and iteration still
         * report it.
         */
        @Deprecated("Deprecated")
        const val FIELD_SVPA = "SVPA"
        const val FIELD_AC = "AC"
        const val FIELD_TERM = "TERM"
        const val FIELD_TCC = "TCC"
        const val FIELD_CARD_SCHEME = "CARD_SCHEME"
        const val FIELD_CARD_NAME = "CARD_NAME"
        const val FIELD_AED = "AED"
        const val FIELD_DATE = "DATE"
        const val FIELD_CURRENCY = "CURRENCY"
        const val FIELD_AMOUNT = "AMOUNT"
        const val FIELD_AUTH_RESULT = "AUTH_RESULT"
        const val FIELD_CONTACTLESS_USED = "CONTACTLESS_USED"
        const val FIELD_CVM_USED = "CVM_USED"
        const val FIELD_STAN = "STAN"
        const val FIELD_ATC = "ATC"
        const val FIELD_PROCESSOR = "PROCESSOR"
        const val FIELD_AI = "AI"
        const val FIELD_PSN = "PSN"
        const val FIELD_AMN = "AMN"
        const val FIELD_AID = "AID"

        const val FIELD_MONETARY_VALUE = "MONETARY_VALUE"
        const val FIELD_MONETARY_VALUE_SUBTOTAL = "MONETARY_VALUE_SUBTOTAL"
        const val FIELD_MONETARY_VALUE_SURCHARGE = "MONETARY_VALUE_SURCHARGE"
        const val FIELD_MONETARY_VALUE_EXTRA = "MONETARY_VALUE_EXTRA"
        const val FIELD_AMOUNT_SUBTOTAL = "AMOUNT_SUBTOTAL"
        const val FIELD_AMOUNT_SURCHARGE = "AMOUNT_SURCHARGE"
        const val FIELD_AMOUNT_EXTRA = "AMOUNT_EXTRA"

        // DCC

        const val FIELD_CURRENCY_DCC = "CURRENCY_DCC"
        const val FIELD_AMOUNT_DCC = "AMOUNT_DCC"
        const val FIELD_MONETARY_VALUE_DCC = "MONETARY_VALUE_DCC"
        const val FIELD_DCC_EXCHANGE_RATE = "DCC_EXCHANGE_RATE"
        const val FIELD_DCC_EXCHANGE_RATE_DATE = "DCC_EXCHANGE_RATE_DATE"
        const val FIELD_DCC_EXCHANGE_RATE_SOURCE = "DCC_EXCHANGE_RATE_SOURCE"
        const val FIELD_DCC_EXCHANGE_RATE_DETAILS = "DCC_EXCHANGE_RATE_DETAILS"
        const val FIELD_DCC_PROVIDER = "DCC_PROVIDER"
        const val FIELD_DCC_QUOTE = "DCC_QUOTE"
        const val FIELD_DCC_MARKUP = "DCC_MARKUP"

        // Store

        const val FIELD_STORE_ADDRESS = "STORE_ADDRESS"
        const val FIELD_STORE_BRN = "STORE_BRN"
        const val FIELD_STORE_CITY = "STORE_CITY"
        const val FIELD_STORE_COUNTRY = "STORE_COUNTRY"
        const val FIELD_STORE_NAME = "STORE_NAME"
        const val FIELD_STORE_PHONE = "STORE_PHONE"
        const val FIELD_STORE_ZIP = "STORE_ZIP"

        // Signature

        const val FIELD_ARC = "ARC"
        const val FIELD_ATERM = "ATERM"
        const val FIELD_AUTH_CODE = "AUTH_CODE"
        const val FIELD_MN = "MN"
        const val FIELD_PARTIAL_PAN = "PARTIAL_PAN"

        /**
         * Although deprecated, it is still listed in fields, so contains and iteration still
         * report it.
         */
        @Deprecated("Deprecated")
        const val FIELD_PIN_USED: String = "PIN_USED"

        /**
         * Any new FIELD_ constant must also be added here. Otherwise contains and iterator will
         * not report it. Under PUBLICATION mode several threads may run this initializer at once
         * and only the first result is kept, so it must stay free of side effects.
         */
        @JvmStatic
        val fields: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            unmodifiableSetOf(
                FIELD_AC,
                FIELD_AED,
                FIELD_AI,
                FIELD_AID,
                FIELD_AMN,
                FIELD_AMOUNT,
                FIELD_AMOUNT_DCC,
                FIELD_AMOUNT_EXTRA,
                FIELD_AMOUNT_SUBTOTAL,
                FIELD_AMOUNT_SURCHARGE,
                FIELD_ARC,
                FIELD_ATC,
                FIELD_ATERM,
                FIELD_AUTH_RESULT,
                FIELD_AUTH_CODE,
                FIELD_CARD_NAME,
                FIELD_CARD_SCHEME,
                FIELD_CONTACTLESS_USED,
                FIELD_CURRENCY,
                FIELD_CURRENCY_DCC,
                FIELD_CVM_USED,
                FIELD_DATE,
                FIELD_DCC_EXCHANGE_RATE,
                FIELD_DCC_EXCHANGE_RATE_DATE,
                FIELD_DCC_EXCHANGE_RATE_DETAILS,
                FIELD_DCC_EXCHANGE_RATE_SOURCE,
                FIELD_DCC_PROVIDER,
                FIELD_DCC_QUOTE,
                FIELD_DCC_MARKUP,
                FIELD_PARTIAL_PAN,
                FIELD_MN,
                FIELD_MONETARY_VALUE,
                FIELD_MONETARY_VALUE_DCC,
                FIELD_MONETARY_VALUE_EXTRA,
                FIELD_MONETARY_VALUE_SUBTOTAL,
                FIELD_MONETARY_VALUE_SURCHARGE,
                @Suppress("DEPRECATION")
                FIELD_PIN_USED,
                FIELD_PROCESSOR,
                FIELD_PSN,
                FIELD_STAN,
                FIELD_STORE_ADDRESS,
                FIELD_STORE_BRN,
                FIELD_STORE_CITY,
                FIELD_STORE_COUNTRY,
                FIELD_STORE_NAME,
                FIELD_STORE_PHONE,
                FIELD_STORE_ZIP,
                @Suppress("DEPRECATION")
                FIELD_SVPA,
                FIELD_TCC,
                FIELD_TERM,
                FIELD_TIME,
                FIELD_TYPE
            )
        }

        /**
         * Holds the fifteen ROW_ constants. It is built lazily, so it costs nothing unless it is
         * read.
         */
        @Deprecated("Unused / pointless")
        @JvmStatic
        val rows: Set<Int> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            unmodifiableSetOf(
                ROW_1,
                ROW_2,
                ROW_3,
                ROW_4,
                ROW_5,
                ROW_6,
                ROW_7,
                ROW_8,
                ROW_9,
                ROW_10,
                ROW_11,
                ROW_12,
                ROW_13,
                ROW_14,
                ROW_15
            )
        }

        /**
         * Holds only the block keys. It is separate from fields, so contains never matches a
         * block.
         */
        @JvmStatic
        val blocks: Set<Char> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            unmodifiableSetOf(
                BLOCK_S,
                BLOCK_A,
                BLOCK_B
            )
        }

        /**
         * Since the companion is named Keys, callers can write "AMOUNT" in Receipt. Only field
         * keys are checked, never rows or blocks.
         */
        @JvmStatic
        operator fun contains(field: String): Boolean {
            return field in fields
        }

        /**
         * Iterating Keys yields field keys only; rows and blocks must be read from their own sets.
         */
        override fun iterator(): Iterator<String> {
            return fields.iterator()
        }
    }

}

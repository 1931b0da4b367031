/*
 * Defines receipt layouts as ordered lists of rows and renders them into a text template whose
 * first line carries the layout options. Each row is a group of labels, values, literal characters
 * and traits. Constructing a layout walks the rows under a shared lock, strips block markers out
 * of each row in place and hands each row its resolved block, which carries forward to rows that
 * name none. It also suffixes "BLOCK" fields with that block's name. Because the predefined
 * layouts share Row instances, every construction, including copyWith and withLocale, repeats that
 * in-place pass over the same objects, and render takes the same lock.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.IntValue
import io.renbeza.client.meta.format.LocaleFormatter
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.ReceiptFields.blockName as blockTitleOf
import io.renbeza.client.meta.format.ReceiptFields.dccBlockName as blockTitle
import io.renbeza.client.meta.format.pushTemplate
import io.renbeza.client.meta.receipt.IncludeTrait as Require
import io.renbeza.client.meta.receipt.UppercaseTrait as Uppercase
import io.renbeza.client.meta.receipt.VarTrait as Alias
import java.nio.charset.CharacterCodingException
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

/**
 * A receipt layout: the [rows] of a receipt together with the render
 * [minWidth], the pad character [padChar], the data [locale] and the
 * [dateFormat]/[timeFormat] settings.
 */
class ReceiptLayout @JvmOverloads constructor(
    rows: Collection<Row>, minWidth: Int? = null,
    private val index: Int = 0,
    val padChar: Char? = null,
    val locale: Locale? = null,
    val dateFormat: Any? = null,
    val timeFormat: Any? = null,
    val displayCurrency: IntValue? = null
) : Iterable<Row> {

    /**
     * Takes the locale first so callers can set it next to vararg rows; the array is copied into a
     * list and index stays 0.
     */
    @JvmOverloads
    constructor(
        locale: Locale?,
        vararg rows: Row,
        minWidth: Int? = null,
        padChar: Char? = null,
        dateFormat: Any? = null,
        timeFormat: Any? = null,
        displayCurrency: IntValue? = null
    ) : this(rows.toList(), minWidth,
            padChar = padChar,
            locale = locale,
            dateFormat = dateFormat,
            timeFormat = timeFormat,
            displayCurrency = displayCurrency)

    /**
     * Like the locale form but leaves locale null; the companion's layouts use this one, since
     * their first argument is a Row.
     */
    @JvmOverloads
    constructor(
        vararg rows: Row,
        minWidth: Int? = null,
        padChar: Char? = null,
        dateFormat: Any? = null,
        timeFormat: Any? = null,
        displayCurrency: IntValue? = null
    ) : this(rows.toList(), minWidth,
            padChar = padChar,
            dateFormat = dateFormat,
            timeFormat = timeFormat,
            displayCurrency = displayCurrency)

    /**
     * Holds the predefined blocks, the shared row lists and the lazily built layouts returned by
     * the per-processor accessors.
     */
    companion object {

        // Guards the shared Row instances while layouts change or render them.
        private val ROWS_LOCK = Any()

        // Header block; blockOf maps 'S' and 's' to it.
        @JvmField
        val HEADER = block("S")

        // Transaction block, the one blockOf returns for 'A'.
        @JvmField
        val TRANSACTION = block("A")
        // Transaction variant tagged with a "DCC" state through withState; only the shared DCC
        // rows and one shortLayout spacer use it.
        @JvmField
        val DCC_TRANSACTION = block("A_DCC").withState(blockState("DCC"))
        // Payment block, the one blockOf returns for 'B'.
        @JvmField
        val PAYMENT = block("B")
        // Payment variant tagged with the "DCC" state, used by DCC_PAYMENT_ROWS.
        @JvmField
        val DCC_PAYMENT = block("B_DCC").withState(blockState("DCC"))

        // These Row instances are shared by processorLayout, shortLayout and fullLayout.
        // Construction changes rows in place, putting their resolved block first and renaming
        // "BLOCK" fields, so whichever layout is built first does that for all three.
        private val DCC_ROWS = listOf(

            row(DCC_TRANSACTION, always(' '), numbered = false),

            row(DCC_TRANSACTION, value(blockTitle('A'), Uppercase)),

            row(DCC_TRANSACTION, group(label("AMOUNT_DCC"), always(' '), value("AMOUNT_DCC", AlignRight))),

            row(DCC_TRANSACTION, always(' '), numbered = false),

            row(DCC_TRANSACTION, value("DCC_EXCHANGE_RATE_DETAILS")),

            row(DCC_TRANSACTION, label("DCC_EXCHANGE_RATE", Optional)),

            row(DCC_TRANSACTION, value("DCC_QUOTE", Optional)),

            row(DCC_TRANSACTION, group(label("DCC_MARKUP"), always(' '), value("DCC_MARKUP", AlignRight), Optional)),

            row(DCC_TRANSACTION, label("DCC_PROVIDER")),

            row(DCC_TRANSACTION, value("DCC_PROVIDER"))
        )

        // Shared like DCC_ROWS, with the same in-place changes; only processorLayout and
        // shortLayout append these rows, fullLayout does not.
        private val DCC_PAYMENT_ROWS = listOf(
            row(DCC_PAYMENT, always(' '), numbered = false),

            row(DCC_PAYMENT, value(blockTitle('B')))
        )

        // Built on first access with LazyThreadSafetyMode.NONE, which puts no lock around the
        // initializer; the row pass inside the constructor still takes ROWS_LOCK. customLayout and
        // customShortLayout are copies of it.
        val processorLayout: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {

            // Several fields are written in more than one row, and each set of alternatives
            // repeats the same pattern and field under Require in some rows and Exclude in
            // another. For example, PARTIAL_PAN appears once for WORLDPAY, once for
            // LAVEGO|FISERV_EUROPE with '#' masking and 4-character chunks, and once excluding all
            // three. The header separator gets the name "SEP" through Alias, and later separator
            // rows read "SEP".
            ReceiptLayout(

                row(HEADER, value("STORE_NAME", Optional)),

                row(HEADER, value("STORE_ADDRESS", Optional)),

                row(HEADER, group(value("STORE_ZIP"), always(' '), value("STORE_CITY"), Optional)),

                row(HEADER, group(label("STORE_PHONE"), always(' '), value("STORE_PHONE"), Optional)),

                row(HEADER, group(label("STORE_BRN"), always(' '), value("STORE_BRN"), Optional)),

                row(HEADER, always(' '), numbered = false),

                row(HEADER, value("SEPARATOR", DefaultValue("-"), Alias("SEP"), SeparatorFormat), numbered = false),

                row(HEADER, value("BLOCK", Centre, Uppercase, Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(HEADER, value("SEP", SeparatorFormat, Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional),
                    numbered = false),

                row(HEADER, always(' '), numbered = false),

                row(TRANSACTION, value("DATE"), always(' '), value("TIME", AlignRight)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT", AlignRight),
                    Exclude("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT_SUBTOTAL", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_SURCHARGE"), always(' '), value("AMOUNT_SURCHARGE", AlignRight),
                    Require("\\d", "AMOUNT_SURCHARGE"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_EXTRA"), always(' '), value("AMOUNT_EXTRA", AlignRight),
                    Require("\\d", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT"), always(' '), value("AMOUNT", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                *DCC_ROWS.toTypedArray(),

                row(TRANSACTION, always(' '), numbered = false),

                row(TRANSACTION.withState(blockState("GIROCARD", true)), value("CARD_NAME"),
                    group(label("PSN"), always(':'), value("PSN", Require("[^0]")), Optional, AlignRight)),

                row(TRANSACTION, value("CARD_SCHEME", Exclude("LAVEGO|FISERV_EUROPE|SWEDBANK", "PROCESSOR"), Optional)),

                row(TRANSACTION, value("PARTIAL_PAN", MaskStartTrait(4), Require("WORLDPAY", "PROCESSOR"), Optional)),

                row(TRANSACTION, value("PARTIAL_PAN", MaskStartTrait('#', 4), Chunk(' ', 4),
                    Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(TRANSACTION, value("PARTIAL_PAN", Exclude("WORLDPAY|LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(TRANSACTION, label("TERM"), always(':'),
                    group(value("TERM"),
                        group(always('-'), value("STAN", PadStart('0', 6), Require("[^0]"))),
                        AlignRight)),

                row(TRANSACTION, value("AI")),

                row(TRANSACTION, value("AMN", Optional)),

                row(TRANSACTION, group(value("TCC", DefaultValue(" ")),
                    group(label("MN"), always(':'), value("MN", MaskStartTrait(4), PadStart(10)), AlignRight),
                    Require("ELAVON|WORLDPAY", "PROCESSOR"), Optional)),

                row(TRANSACTION, value("TCC", Optional, Require("JPMCHASE", "PROCESSOR"))),

                row(TRANSACTION, group(label("MN"), always(':'), value("MN", PadStart('0', 10), AlignRight),
                    Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(TRANSACTION, group(value("TCC", DefaultValue(" ")),
                    group(label("MN"), always(':'), value("MN", PadStart('0', 10)), AlignRight),
                    Exclude("ELAVON|WORLDPAY|JPMCHASE|LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(TRANSACTION, always(' '), numbered = false),

                row(TRANSACTION, value("SEP", SeparatorFormat), numbered = false),

                row(TRANSACTION, always(' '), numbered = false),

                row(PAYMENT, label("AID"), always(':'), value("AID", Uppercase, AlignRight)),

                row(PAYMENT, group(text("TID: "), value("ATERM", MaskStartTrait(4), Uppercase, AlignRight),
                    Require("WORLDPAY", "PROCESSOR"), Optional)),

                row(PAYMENT, group(label("ATERM"), text(": "), value("ATERM", MaskStartTrait(4), Uppercase, AlignRight),
                    Require("ELAVON", "PROCESSOR"), Optional)),

                row(PAYMENT, group(text("T-ID: "), value("ATERM", Uppercase, AlignRight),
                    Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(PAYMENT, group(label("ATERM"), text(": "), value("ATERM", Uppercase, AlignRight),
                    Exclude("ELAVON|WORLDPAY|LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(PAYMENT, group(label("ARC"), always(':'), value("ARC"), Require("[^0]", "ARC"), Optional),
                    alwaysWith(' ', Optional, false),
                    group(label("AC"), always(':'), value("AC"), AlignRight, Require("[\\w\\d]+", "AC"), Optional)),

                row(PAYMENT, group(label("AUTH_CODE"), always(':'), value("AUTH_CODE", AlignRight), Optional)),

                row(PAYMENT, group(label("STAN"), always(':'), value("STAN", PadStart('0', 6)), always(' '),
                    value("AUTH_RESULT", AlignRight), Exclude("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(PAYMENT, group(text("TA-Nr:"), value("STAN", PadStart('0', 6), AlignRight),
                    Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"), Optional)),

                row(PAYMENT, group(label("ICC"), text(": "), value("ICC"), Optional)),

                row(PAYMENT, always(' '), numbered = false),

                row(PAYMENT, value("AUTH_RESULT", Optional, Centre, Require("LAVEGO|FISERV_EUROPE", "PROCESSOR"))),

                row(PAYMENT, value("SEP", SeparatorFormat), numbered = false),

                row(PAYMENT, value("CONTACTLESS_USED", Optional, Centre, Uppercase)),

                row(PAYMENT, value("CVM_USED", Optional, Centre, Uppercase)),

                row(PAYMENT, value("BLOCK", Optional, Centre, Uppercase)),

                row(PAYMENT, value("SEP", SeparatorFormat), numbered = false),

                *DCC_PAYMENT_ROWS.toTypedArray(),

                minWidth = 28)
        }

        // Lazy in the same way; its minWidth of 24 equals the floor the constructor applies
        // anyway.
        val shortLayout: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {

            // Has no PROCESSOR-dependent rows and adds a DCC spacer after DCC_ROWS. It prints
            // CONTACTLESS_USED beside CARD_SCHEME under Exclude("F", "TCC"), or on its own under
            // Require("F", "TCC").
            ReceiptLayout(

                row(HEADER, value("STORE_NAME", Optional)),

                row(HEADER, value("STORE_ADDRESS", Optional)),

                row(HEADER, group(value("STORE_ZIP"), always(' '), value("STORE_CITY"), Optional)),

                row(HEADER, group(label("STORE_PHONE"), always(' '), value("STORE_PHONE"), Optional)),

                row(HEADER, group(label("STORE_BRN"), always(' '), value("STORE_BRN"), Optional)),

                row(HEADER, always(' '), numbered = false),

                row(HEADER, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                row(HEADER, always(' '), numbered = false),

                row(TRANSACTION, value("DATE"), always(' '), value("TIME", AlignRight)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT", AlignRight),
                    Exclude("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT_SUBTOTAL", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_SURCHARGE"), always(' '), value("AMOUNT_SURCHARGE", AlignRight),
                    Require("\\d", "AMOUNT_SURCHARGE"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_EXTRA"), always(' '), value("AMOUNT_EXTRA", AlignRight),
                    Require("\\d", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT"), always(' '), value("AMOUNT", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                *DCC_ROWS.toTypedArray(),

                row(DCC_TRANSACTION, always(' '), numbered = false),

                row(TRANSACTION, value("CVM_USED", Optional)),

                row(TRANSACTION, value("CARD_NAME"),
                    group(label("PSN"), always(':'), value("PSN", Require("[^0]")), Optional, AlignRight)),

                row(TRANSACTION,
                    group(value("CARD_SCHEME"), always(' '),
                        value("CONTACTLESS_USED", Exclude("F", "TCC"), Optional), Optional),
                    value("CONTACTLESS_USED", Require("F", "TCC"), Optional)),

                row(TRANSACTION, value("PARTIAL_PAN")),

                row(TRANSACTION, label("TERM"), always(':'),
                    group(value("TERM"),
                        group(always('-'), value("STAN", PadStart('0', 6), Require("[^0]"))),
                        AlignRight)),

                row(TRANSACTION, value("AI")),

                row(TRANSACTION, value("AMN", Optional)),

                row(TRANSACTION, value("TCC"),
                    group(label("MN"), always(':'), value("MN", PadStart('0', 10)), AlignRight)),

                row(TRANSACTION, always(' '), numbered = false),

                row(TRANSACTION, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                row(TRANSACTION, always(' '), numbered = false),

                row(PAYMENT,
                    group(label("ATC"), always(':'), value("ATC", Require("[^0]"), PadStart('0', 5)), Optional),
                    group(always(' '), label("AED"), always(':'), value("AED", Require("[^0]")), AlignRight)),

                row(PAYMENT, label("AID"), always(':'), value("AID", Uppercase, AlignRight)),

                row(PAYMENT, group(text("SVPA: "), value("ATERM", Uppercase, AlignRight), Optional)),

                row(PAYMENT, group(label("ARC"), always(':'), value("ARC", Require("[^0]"))),
                    always(' '),
                    group(label("AC"), always(':'), value("AC"), AlignRight)),

                row(PAYMENT, group(label("AUTH_CODE"), always(':'), value("AUTH_CODE", AlignRight), Optional)),

                row(PAYMENT, label("STAN"), always(':'), value("STAN", PadStart('0', 6)), always(' '),
                    value("AUTH_RESULT", AlignRight)),

                row(PAYMENT, always(' '), numbered = false),

                row(PAYMENT, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                *DCC_PAYMENT_ROWS.toTypedArray(),

                minWidth = 24)
        }

        // Lazy like the others; it is the only layout that opens with a LargeTrait title row, and
        // it ends without DCC_PAYMENT_ROWS.
        val fullLayout: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {

            // The header and payment titles come from blockTitleOf("S") and blockTitleOf("B")
            // rather than from a literal "BLOCK" value.
            ReceiptLayout(

                row(HEADER, value(blockTitleOf("S"), LargeTrait, Uppercase)),

                row(HEADER, value("STORE_NAME", Optional)),

                row(HEADER, value("STORE_ADDRESS", Optional)),

                row(HEADER, group(value("STORE_ZIP"), always(' '), value("STORE_CITY"), Optional)),

                row(HEADER, group(label("STORE_PHONE"), always(' '), value("STORE_PHONE"), Optional)),

                row(HEADER, group(label("STORE_BRN"), always(' '), value("STORE_BRN"), Optional)),

                row(HEADER, always(' '), numbered = false),

                row(HEADER, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                row(HEADER, always(' '), numbered = false),

                row(TRANSACTION, value("DATE"), always(' '), value("TIME", AlignRight)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT", AlignRight),
                    Exclude("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(value("TYPE"), always(' '), value("AMOUNT_SUBTOTAL", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_SURCHARGE"), always(' '), value("AMOUNT_SURCHARGE", AlignRight),
                    Require("\\d", "AMOUNT_SURCHARGE"), Optional)),

                row(TRANSACTION, group(label("AMOUNT_EXTRA"), always(' '), value("AMOUNT_EXTRA", AlignRight),
                    Require("\\d", "AMOUNT_EXTRA"), Optional)),

                row(TRANSACTION, group(label("AMOUNT"), always(' '), value("AMOUNT", AlignRight),
                    Require("\\d", CompositeSelector.Operation.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), Optional)),

                *DCC_ROWS.toTypedArray(),

                row(TRANSACTION, value("CARD_NAME", Exclude("this", "CARD_SCHEME"), Optional)),

                row(TRANSACTION, value("CARD_SCHEME")),

                row(TRANSACTION, value("PARTIAL_PAN"),
                    group(always('-'), value("PSN", Require("[^0]")), Optional)),

                row(TRANSACTION, label("TERM"), always(':'),
                    group(value("TERM"),
                        group(always('-'), value("STAN", PadStart('0', 6), Require("[^0]")), Optional),
                        AlignRight)),

                row(TRANSACTION, value("AI")),

                row(TRANSACTION, value("AMN", Optional)),

                row(TRANSACTION, value("TCC"),
                    group(text("BAX:"), value("MN", PadStart('0', 10)), AlignRight)),

                row(TRANSACTION, always(' '), numbered = false),

                row(TRANSACTION, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                row(TRANSACTION, always(' '), numbered = false),

                row(PAYMENT,
                    group(label("ATC"), always(':'), value("ATC", Require("[^0]"), PadStart('0', 5)), Optional),
                    group(always(' '), label("AED"), always(':'), value("AED", Require("[^0]")), AlignRight)),

                row(PAYMENT, label("AID"), always(':'), value("AID", Uppercase, AlignRight)),

                row(PAYMENT, group(label("ATERM"), always(':'), value("ATERM", Uppercase, AlignRight), Optional)),

                row(PAYMENT, group(label("ARC"), always(':'), value("ARC", Require("[^0]"))),
                    always(' '),
                    group(label("AC"), always(':'), value("AC"), AlignRight)),

                row(PAYMENT, group(label("AUTH_CODE"), always(':'), value("AUTH_CODE", AlignRight), Optional)),

                row(PAYMENT, label("STAN"), always(':'), value("STAN", PadStart('0', 6)), always(' '),
                    value("AUTH_RESULT", AlignRight)),

                row(PAYMENT, always(' '), numbered = false),

                row(PAYMENT, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                row(PAYMENT, value("CONTACTLESS_USED", Centre, Uppercase, Optional)),

                row(PAYMENT, value("CVM_USED", Centre, Uppercase, Optional)),

                row(PAYMENT, value(blockTitleOf("B"), Centre, Uppercase, Optional)),

                row(PAYMENT, value("SEPARATOR", DefaultValue("-"), SeparatorFormat), numbered = false),

                minWidth = 28)
        }

        // Reuses processorLayout's rows and changes only the date and time formats; because equals
        // ignores formats, it compares equal to processorLayout.
        val customShortLayout: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // copyWith keeps processorLayout's minWidth of 28, its padChar, its locale and its
            // displayCurrency.
            processorLayout.copyWith(dateFormat = "custom-short:d=Y;s=.", timeFormat = "custom:d=H!S")
        }

        val customLayout: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Also built on processorLayout, so it compares equal to it. The constructor runs
            // again over the same Row instances, which already hold their resolved block.
            processorLayout.copyWith(dateFormat = "custom:d=Y", timeFormat = "custom:d=HS")
        }

        /** Layout for AIDs starting with the BankAxept template prefix. */
        @JvmStatic fun aidPrefixed() = fullLayout

        /** Layout for WORLDPAY: four-digit years, times with seconds. */
        @JvmStatic fun worldpay() = customLayout

        // Returns shortLayout, the layout without per-processor rows and with minimum width 24.
        @JvmStatic fun nets() = shortLayout

        /** Layout for LAVEGO and FISERV_EUROPE: short dates with '.' and times without seconds. */
        @JvmStatic fun lavego() = customShortLayout

        /** Layout for every other processor; its rows pick per-processor lines by PROCESSOR. */
        @JvmStatic fun standard() = processorLayout

        // The same instance as standard(), that is processorLayout.
        @JvmStatic fun defaultLayout() = standard()

        /**
         * Returns the standard block for the given (case insensitive) name, or null.
         */
        @JvmStatic fun blockOf(name: Char): Style? {
            // Uppercasing lets lower-case letters match, so 'b' becomes "B" and yields PAYMENT,
            // while any other character, such as 'x', gives null.
            return when (name.toString().uppercase()) {
                "S" -> HEADER
                "A" -> TRANSACTION
                "B" -> PAYMENT
                else -> null
            }
        }
    }

    /**
     * The minimum render width. This value is guaranteed to be greater or
     * equal to 24.
     */
    val minWidth = minWidth?.coerceAtLeast(24) ?: 24

    /**
     * The rows.
     */
    val rows: List<Row>

    /**
     * All fields of all rows.
     */
    val allItems: Set<Field2> get() {

        // Insertion order follows the rows and their nesting, and a field equal to one already
        // collected is not added again, so its first occurrence fixes its position.
        val items = LinkedHashSet<Field2>()

        // Recomputed on every read and never cached.
        for (row in rows) {
            collectFields(row, items)
        }

        return items
    }

    fun blocksWithState(state: Style.StateKey? = null): Set<Style> {

        // A set, so a block shared by many rows appears once.
        val blocks = mutableSetOf<Style>()

        for (row in rows) {
            // BlockMatcher decides against state, including the default null; a rejected or null
            // block is not added.
            val block = row.block.takeIf { BlockMatcher.matches(it, state) }
            if (block != null) {
                blocks.add(block)
            }
        }

        return blocks
    }

    /**
     * Runs after minWidth is set and before blockNames, whose initializer reads the rows assigned
     * here, so that property must stay below this block.
     */
    init {

        // Rows before the first block marker get this DEFAULT block; after that, the last resolved
        // block carries over to each following row that names none.
        var block = Style("DEFAULT")
        val blockNames = LinkedList<Field2>()
        // Maps each block seen so far to the instance handed to rows; it starts with DEFAULT, so a
        // marker equal to DEFAULT reuses that instance.
        val blocks = mutableMapOf<Style, Style>()
        blocks[block] = block

        // The lock covers the whole pass because extractBlock and the renaming below change shared
        // Row objects in place.
        this.rows = synchronized(ROWS_LOCK) { rows.map { row ->

            val templateBlock = extractBlock(row, blockNames)

            if (templateBlock != null) {
                // put returns the value already stored for an equal block, so such a row receives
                // the instance of the previous equal row, and the map then keeps this row's
                // instance; a new block is used as is.
                block = blocks.put(templateBlock, templateBlock) ?: templateBlock
            }

            // Called for every row, including those without a marker, which receive the
            // carried-over block.
            row.pushTemplate(block)

            // "BLOCK" fields get the name of the block they belong to as suffix
            if (blockNames.isNotEmpty()) {

                // With a block named "B", a "BLOCK" field becomes "BLOCK_B"; the endsWith check
                // stops a second construction over the same rows from producing "BLOCK_B_B".
                val state = "_${block.name}"

                for (field in blockNames) {
                    if (!field.name.endsWith(state)) {
                        field.name = "${field.name}${state}"
                    }
                }

                // Cleared per row, so each row's fields are suffixed only with that row's own
                // block.
                blockNames.clear()
            }

            // Keeps the same Row object, not a copy, so this layout holds the caller's instances.
            row
        } }
    }

    /**
     * Numbers only rows whose numbered flag is set, starting at 1 in row order; rows [numbered,
     * spacer, numbered] give {1: first, 2: third}. Built once on first use.
     */
    val rowsByNumber: Map<Int, Row> by lazy(LazyThreadSafetyMode.NONE) {
        var index = 1
        val rows = mutableMapOf<Int, Row>()
        for (row in this.rows) {
            if (row.numbered) {
                rows[index++] = row
            }
        }
        rows
    }

    /**
     * Counts numbered rows only, so spacers and separators built with numbered = false are left
     * out.
     */
    val rowCount get() = rowsByNumber.size

    /**
     * Set after init, so it holds every field name, with block suffixes already applied. Unlike
     * allItems it is fixed at construction.
     */
    val blockNames: Set<String> = Collections.unmodifiableSet(
        allItems.mapTo(LinkedHashSet()) { it.name }
    )

    /**
     * Shows the numbered-row count, then all rows including unnumbered ones, for example
     * "2=[...]".
     */
    override fun toString(): String {
        return "${rowsByNumber.size}=${rows}"
    }

    /**
     * Creates a copy of this layout with the options provided as non null
     * arguments modified and other arguments reused.
     */
    fun copyWith(minWidth: Int? = null,
                 padChar: Char? = null,
                 dateFormat: Any? = null,
                 timeFormat: Any? = null,
                 displayCurrency: IntValue? = null): ReceiptLayout {
        // A null argument keeps the current value, so copyWith cannot reset an option to null.
        // index resets to 0, locale is always kept, and the constructor runs again over the same
        // Row instances.
        return ReceiptLayout(rows, minWidth ?: this.minWidth,
                index = 0,
                padChar = padChar ?: this.padChar,
                locale = locale,
                dateFormat = dateFormat ?: this.dateFormat,
                timeFormat = timeFormat ?: this.timeFormat,
                displayCurrency = displayCurrency ?: this.displayCurrency)
    }

    /**
     * Changes the locale of this layout. If locale parameter is same as this
     * layouts locale this layout is returned.
     */
    fun withLocale(locale: Locale?): ReceiptLayout {
        // Decided by locale equality; an equal locale returns this very instance without
        // rebuilding.
        return if (locale == this.locale) {
            this
        } else {
            // Keeps index, unlike copyWith, and repeats the constructor pass over the shared rows.
            ReceiptLayout(rows, minWidth, index = index, padChar = padChar, locale = locale,
                    dateFormat = dateFormat, timeFormat = timeFormat, displayCurrency = displayCurrency)
        }
    }

    fun rowAt(row: Int): Row? {
        // Numbers start at 1 and count only numbered rows; 0, negatives and numbers past rowCount
        // give null.
        return rowsByNumber[row]
    }

    /**
     * Writes an optional metadata header, the minimum width and then one line per row that renders
     * to non-null text. Returns null when no row produced text, even though the header was already
     * written.
     */
    fun render(metaData: Boolean = true): String? {

        val buffer = StringBuilder()
        if (metaData) {
            var metaDataWritten = false

            // Skips null values and puts '|' before every written field except the first.
            fun appendField(name: String, value: Any?) {
                if (value != null) {

                    if (metaDataWritten) {
                        buffer.append("|")
                    }
                    metaDataWritten = true

                    buffer.append(name).append("=").append(value)
                }
            }

            // meta data header: "::name=value|...|minWidth=<width>"
            buffer.append("::")
            // If only the locale yields a value, with de-DE and minWidth 28, the first line reads
            // "::locale=de-DE|minWidth=28".
            appendField("locale", locale?.toLanguageTag())
            appendField("padChar", padChar)
            appendField("dateFormat", LocaleFormatter.format(dateFormat))
            appendField("timeFormat", LocaleFormatter.format(timeFormat))
            appendField("displayCurrency", displayCurrency?.value())

            // A '|' precedes minWidth only if some field was written, so a header with no fields
            // is "::minWidth=".
            if (metaDataWritten) {
                buffer.append("|")
            }

            buffer.append("minWidth=")
        }

        // Without metadata the first line is just the number, for example "28".
        buffer.append(minWidth)
        buffer.append("\n")

        // Marks where row output begins, so the check below can tell whether any row wrote text.
        val offset = buffer.length
        val lines = mutableListOf<StringBuilder>()

        // Rendered under the same lock as construction, because building another layout changes
        // these shared rows in place.
        synchronized(ROWS_LOCK) { for (row in rows) {
            // A row whose render returns null adds no line at all, not even an empty one.
            val line = row.render()?.let {
                buffer.append(it)
                buffer.append("\n")
                buffer
            }

            if (line != null) {
                lines.add(line)
            }
        } }

        // The buffer has not grown past the width line, so no row produced output.
        if (buffer.length == offset) {
            return null
        }

        return buffer.toString()
    }

    /**
     * Delegates to LocalisedFields.missingKeys, passing this layout; the result depends entirely
     * on that method.
     */
    fun formatPrimary(data: LocalisedFields): List<String> = data.missingKeys(this)

    /**
     * Delegates to LocalisedFields.extraKeys, passing this layout.
     */
    fun formatSecondary(data: LocalisedFields): List<String> = data.extraKeys(this)

    /**
     * Returns the rows with given block.
     */
    fun rowsOfBlock(block: Style?) = rows.filter { it.block == block }

    /**
     * Returns the rows with given block name.
     */
    fun rowsByBlockName(block: String?) = rows.filter { block == it.block?.name }

    /**
     * Encodes the rendered layout, leaving out its trailing line break.
     */
    @Throws(CharacterCodingException::class)
    fun toBytes(metaData: Boolean = true): ByteArray? {
        // Every non-null render ends with "\n", so cutting the last character drops exactly that
        // line break; encodeToByteArray produces UTF-8. A null render stays null.
        return render(metaData)?.let { it.encodeToByteArray(0, it.length - 1) }
    }

    /**
     * Only minWidth, locale and rows are compared. padChar, the date and time formats,
     * displayCurrency and index are ignored, so copies that differ only in those are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ReceiptLayout) {
            return false
        } else if (this === other) {
            return true
        } else {
            return minWidth == other.minWidth
                    && locale == other.locale
                    && rows == other.rows
        }
    }

    override fun hashCode(): Int {
        // Hashes the same three values that equals compares, keeping the two consistent.
        return Objects.hash(minWidth, locale, rows)
    }

    override fun iterator(): Iterator<Row> {
        // Iterates the rows in order, unnumbered ones included.
        return rows.iterator()
    }

    /**
     * Removes the block items of [group] (and its nested groups), collects its
     * "BLOCK" fields into [ids] and returns the first block found.
     */
    fun extractBlock(group: Group, ids: MutableList<Field2>): Style? {

        // The cast assumes the items' iterator supports remove; removing through it changes the
        // group itself.
        val iterator = group.items.iterator() as MutableIterator<*>
        var block: Style? = null

        while (iterator.hasNext()) {

            val item = iterator.next()
            // A Style is taken as a block marker, a Group is searched recursively, and any other
            // item can only contribute a "BLOCK" field.
            val blockCandidate = when (item) {

                is Style -> {
                    // Every Style item is taken out of the row in place, not only the first one. The
                    // init block puts the resolved block back in first place.
                    iterator.remove()
                    item
                }

                is Group -> {
                    // Recursion strips nested markers and collects nested "BLOCK" fields, and a
                    // nested block counts as a candidate just like a direct one.
                    extractBlock(item, ids)
                }

                else -> {
                    // Matches the exact name "BLOCK", so a field already suffixed by an earlier
                    // construction is not collected again.
                    if (item is Field2 && item.name == "BLOCK") {
                        ids.add(item)
                    }
                    null
                }
            }

            // Scanning continues after the first block so that every marker is removed and every
            // "BLOCK" field collected; later blocks are discarded.
            if (blockCandidate != null && block == null) {
                block = blockCandidate
            }
        }

        // Null when neither the group nor its nested groups hold a Style item.
        return block
    }

    /**
     * Walks depth-first; items that are neither fields nor groups are skipped, and the set drops
     * duplicates.
     */
    fun collectFields(group: Group, items: LinkedHashSet<Field2>) {
        for (item in group) {
            when (item) {
                is Field2 -> items.add(item)
                is Group -> collectFields(item, items)
                else -> {}
            }
        }
    }
}

/*
 * Tests how receipts are rendered from layouts and field values. A layout is either built in or
 * parsed from template text by TemplateParser or TemplateStore, and TextRenderer turns it,
 * together with LocalisedFields, into lines. The values helper builds the fields of one payment,
 * with or without DCC. The tests cover processor-dependent output, template round trips, parse
 * errors and mandatory fields, masking, padding, per-field locale, word wrap and state-tagged
 * lines. The last test goes through ReceiptBundleCodec and asks the resulting receipt for fields,
 * rows and blocks.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.Entity
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bundle.Enums
import io.renbeza.client.meta.format.Flag
import io.renbeza.client.meta.format.Formats
import io.renbeza.client.meta.format.InputParseException
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.ReceiptFields
import io.renbeza.client.meta.format.ScanException
import io.renbeza.client.meta.format.TemplateException
import io.renbeza.client.meta.format.TemplateParser
import io.renbeza.client.meta.format.TemplateStore
import io.renbeza.client.meta.format.TextRenderer
import io.renbeza.client.meta.format.keyOf
import io.renbeza.client.meta.impl.AidRecord
import io.renbeza.client.meta.impl.TransactionImpl
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.GlobalLog
import io.renbeza.client.meta.request.ReceiptBundleCodec
import io.renbeza.client.meta.request.ReceiptTemplateResolver
import java.util.Currency
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptRenderTest {

    /**
     * Amounts are in minor units of this currency, so 1250 renders as "EUR 12.50".
     */
    private val eur = Currency.getInstance("EUR")

    /** Values of a payment in [state]; with [dcc] a surcharge and DCC data, and the DCC state. */
    private fun values(processor: String, dcc: Boolean, state: TransactionState? = null) =
        LocalisedFields(Locale.UK, Flag.of(state), if (dcc) setOf(blockState(CardTypes.DCC)) else null).apply {
            // 1738326600000 ms in UTC is 31 January 2025 at 12:30, the date and time every
            // expected receipt shows.
            val time = Formats.Timestamp(1738326600000, TimeZone.getTimeZone("UTC"))
            put(ReceiptFields.DATE, time)
            put(ReceiptFields.TIME, time)
            put(ReceiptFields.TYPE, "PURCHASE")
            put(ReceiptFields.PROCESSOR, processor)
            put(ReceiptFields.CARD_NAME, "VISA")
            put(ReceiptFields.PARTIAL_PAN, "4111111111111111")
            put(ReceiptFields.TERM, "T1234567")
            put(ReceiptFields.STAN, 42)
            put(ReceiptFields.AID, "a0000000031010")
            put(ReceiptFields.AUTH_RESULT, "APPROVED")
            if (dcc) {
                // Subtotal 1000 plus surcharge 50 gives the amount 1050, shown as EUR 10.00, 0.50
                // and 10.50; at the rate 1.12, 10.50 EUR becomes the 11.76 USD put just below.
                put(ReceiptFields.AMOUNT_SUBTOTAL, Formats.Amount(1000, eur))
                put(ReceiptFields.AMOUNT_SURCHARGE, Formats.Amount(50, eur))
                put(ReceiptFields.AMOUNT, Formats.Amount(1050, eur))
                put(ReceiptFields.AMOUNT_DCC, Formats.Amount(1176, Currency.getInstance("USD")))
                put(ReceiptFields.dccBlockName('A'), "Dcc")
                put(ReceiptFields.DCC_EXCHANGE_RATE, 1.12)
                // The placeholder inside this value is filled from DCC_EXCHANGE_RATE, so it
                // renders as "1 EUR = 1.12 USD".
                put(ReceiptFields.DCC_EXCHANGE_RATE_DETAILS, "1 EUR = @{DCC_EXCHANGE_RATE} USD")
                // The markup 3.5 is rendered as "3.5%".
                put(ReceiptFields.DCC_MARKUP, 3.5)
                put(ReceiptFields.DCC_PROVIDER, "Fexco")
            } else put(ReceiptFields.AMOUNT, Formats.Amount(1250, eur))
        }

    /**
     * Trailing spaces are stripped from each line, so right padding does not affect the
     * comparisons.
     */
    private fun render(layout: ReceiptLayout, values: LocalisedFields) = TextRenderer().render(layout, values).map { it.trimEnd() }

    /**
     * Overriding the formats gives "31.01.2025" and "12:30" instead of the standard layout's
     * defaults.
     */
    private val layout = ReceiptLayout.standard().copyWith(dateFormat = "dd.MM.yyyy", timeFormat = "HH:mm")

    @Test
    fun rendersOneLayoutFromTwoSetsOfValues() {
        // 28 dashes is the width of the lines below; for example, "31.01.2025", 13 spaces and
        // "12:30" make 10 + 13 + 5 = 28.
        val sep = "-".repeat(28)
        // With the same layout, WORLDPAY without DCC shows the PAN as asterisks and STAN at the
        // foot, while LAVEGO with DCC below adds the DCC block, groups the PAN with #, and labels
        // STAN as "TA-Nr:".
        assertEquals("""
            |
            |$sep
            |
            |31.01.2025             12:30
            |PURCHASE           EUR 12.50
            |
            |VISA
            |************1111
            |TERM:        T1234567-000042
            |
            |
            |$sep
            |
            |AID:          A0000000031010
            |STAN:000042         APPROVED
            |
            |$sep
            |$sep
            """.trimMargin().lines(), render(layout, values("WORLDPAY", false)))

        assertEquals("""
            |
            |$sep
            |$sep
            |
            |31.01.2025             12:30
            |PURCHASE           EUR 10.00
            |AMOUNT SURCHARGE    EUR 0.50
            |AMOUNT             EUR 10.50
            |
            |DCC
            |AMOUNT DCC         USD 11.76
            |
            |1 EUR = 1.12 USD
            |DCC EXCHANGE RATE
            |DCC MARKUP              3.5%
            |DCC PROVIDER
            |Fexco
            |
            |VISA
            |#### #### #### 1111
            |TERM:        T1234567-000042
            |
            |$sep
            |
            |AID:          A0000000031010
            |TA-Nr:                000042
            |
            |          APPROVED
            |$sep
            |$sep
            |
            """.trimMargin().lines(), render(layout, values("LAVEGO", true)))
    }

    @Test
    fun templateParsedFromTextRendersAsItsBuiltInTwin() {
        // Each built-in layout is written to text, parsed back, and must give the same layout, the
        // same text and the same rendered lines.
        for (builtIn in listOf(layout, ReceiptLayout.worldpay(), ReceiptLayout.lavego(), ReceiptLayout.nets(), ReceiptLayout.aidPrefixed())) {
            val text = builtIn.render()!!
            val parsed = TemplateStore(TemplateParser()).resolveText(keyOf("LAVEGO", null), text)
            assertEquals(builtIn, parsed)
            assertEquals(text, parsed.render())
            assertEquals(render(builtIn, values("LAVEGO", true)), render(parsed, values("LAVEGO", true)))
        }
    }

    @Test
    fun brokenTemplatesAndMissingMandatoryFieldsFail() {
        val parser = TemplateParser()
        val unclosed = assertThrows(InputParseException::class.java) { parser.parse("::minWidth=24\n@<A>@{DATE}:right\n@<A>@{TIME") }
        assertEquals(3, unclosed.line)
        assertEquals(10, unclosed.index)
        // An include value made of a lone "[" is rejected as a template error rather than a parse
        // error.
        assertThrows(TemplateException::class.java) { parser.parse("@<A>@{STAN}:include=\"[\"") }
        // The store's default error handler answers a broken template with its default layout.
        assertSame(ReceiptLayout.defaultLayout(), TemplateStore(parser).resolveText(keyOf("WORLDPAY", null), "@<A>@{TIME"))

        // 6 + 9 + 9 = 24: the label, the padding and the right-aligned amount fill a 24-wide line.
        val mandatory = parser.parse("@<A>@[AMOUNT]' '@{AMOUNT}:mandatory:right")!!
        assertEquals(listOf("AMOUNT         EUR 12.50"), render(mandatory, values("WORLDPAY", false)))
        // Empty fields with Flag.UNKNOWN have no AMOUNT, so the mandatory field throws a
        // ScanException during rendering.
        val missing = assertThrows(ScanException::class.java) { render(mandatory, LocalisedFields(Locale.UK, Flag.UNKNOWN)) }
        assertEquals("missing mandatory field AMOUNT", missing.message)
    }

    @Test
    fun maskEndPadEndAndLocaleTraitsApply() {
        // The header sets locale de-DE and width 28; a field's own locale trait overrides the
        // header for that field only.
        val parsed = TemplateParser().parse("""
            |::locale=de-DE|minWidth=28
            |@<A>@{PARTIAL_PAN}:maskend="4":padend="'.'20"'|'
            |@<A>@{PARTIAL_PAN}:maskend="'#'6"
            |@<A>@{DATE}@{AMOUNT}:right
            |@<A>@{DATE}:locale="en-GB"@{AMOUNT}:locale="en-GB":right
            """.trimMargin())!!
        // maskend="4" keeps the first four digits and masks the other twelve; padend fills with
        // dots to 20 characters before "|". maskend with '#'6 keeps six digits and masks with #.
        // de-DE gives "31.01.2025" and "12,50", en-GB gives "31 Jan 2025" and "12.50".
        assertEquals(listOf("4111************....|", "411111##########",
            "31.01.2025         EUR 12,50", "31 Jan 2025        EUR 12.50"), render(parsed, values("WORLDPAY", false)))
        // Writing the parsed layout back to text and parsing that text again gives an equal
        // layout.
        assertEquals(parsed, TemplateParser().parse(parsed.render()!!))
    }

    @Test
    fun aWordLongerThanTheWidthAfterAFullLineWraps() {
        // With width 24, the 24 X's fill one line, and the 26 Y's, longer than a line, are split
        // into 24 and 2.
        val parsed = TemplateParser().parse("@<A>@{STORE_NAME}")!!
        val values = LocalisedFields(Locale.UK, Flag.UNKNOWN).apply { put(ReceiptFields.STORE_NAME, "X".repeat(24) + " " + "Y".repeat(26)) }
        assertEquals(listOf("X".repeat(24), "Y".repeat(24), "YY"), render(parsed, values))
    }

    @Test
    fun transactionStateAndNamesSetAfterValuesReachTheReceipt() {
        // Lines tagged with a state are rendered only when the fields carry that state, so with no
        // state neither "paid" nor "declined" appears.
        val parsed = TemplateParser().parse("@<A+#COMPLETED>'paid'\n@<A+#DECLINED>'declined'\n@<A>@[TERM]': '@{TERM}")!!
        // setName, called after the values are put, changes the TERM label to "Terminal" on the
        // rendered line.
        assertEquals(listOf("paid", "Terminal: T1234567"),
            render(parsed, values("WORLDPAY", false, TransactionStates.COMPLETED).setName(ReceiptFields.TERM, "Terminal")))
        assertEquals(listOf("declined", "TERM: T1234567"), render(parsed, values("WORLDPAY", false, TransactionStates.DECLINED)))
        assertEquals(listOf("TERM: T1234567"), render(parsed, values("WORLDPAY", false)))
    }

    @Test
    fun receiptChunkRendersAsTheReceiptOfItsTransaction() {
        val time = Formats.Timestamp(1738326600000, TimeZone.getTimeZone("UTC"))
        // Here the PAN is given already masked, and the fields are a plain map that
        // ReceiptBundleCodec turns into a bundle.
        val values = mapOf(ReceiptFields.DATE to time, ReceiptFields.TIME to time, ReceiptFields.TYPE to "PURCHASE", ReceiptFields.PROCESSOR to "NETS",
            ReceiptFields.AMOUNT to Formats.Amount(1250, eur), ReceiptFields.CARD_NAME to "VISA", ReceiptFields.PARTIAL_PAN to "************1111",
            ReceiptFields.TERM to "T1234567", ReceiptFields.STAN to 42, ReceiptFields.AID to "a0000000031010", ReceiptFields.AUTH_RESULT to "APPROVED")
        val transaction = TransactionImpl(entity = Entity.POS, requestId = "r1", storeId = 1, type = TransactionTypes.PURCHASE, state = TransactionStates.COMPLETED,
            aid = AidRecord("A0000000031010", "VISA", null), amount = Amount(1250, eur), cvm = Enums.valueOf("PIN", TransactionCvm::class.java),
            date = 1738326600000, origin = Tier.REMOTE, batchNumber = "1", auditNumber = "42")
        val resolver = ReceiptTemplateResolver(DelegatingLogger(GlobalLog.log))
        // Puts the values into a bundle with processor "nets" and the given locale, then builds
        // the receipt of the transaction from that bundle with the template resolver.
        fun receipt(values: Map<String, Any>, locale: Locale) =
            ReceiptBundleCodec.receipt(ReceiptBundleCodec.toBundle(values, "nets", null, locale), transaction, resolver)
        // The receipts in this test are 24 characters wide.
        val sep = "-".repeat(24)
        val lines = listOf("", sep, "", "31 Jan 2025        12:30", "PURCHASE       EUR 12.50", "VISA", "************1111", "TERM:    T1234567-000042",
            "", sep, "", "AID:      A0000000031010", "", "STAN:000042     APPROVED", "", sep)

        val receipt = receipt(values, Locale.UK)
        assertEquals(lines, receipt.format().lines().map { it.trimEnd() })
        // Indexing by field returns that field's formatted value.
        assertEquals("EUR 12.50" to "************1111", receipt[ReceiptFields.AMOUNT] to receipt[ReceiptFields.PARTIAL_PAN])
        // Rows are numbered from 1; with blank lines and separators dropped on both sides, the
        // rows read the same as the formatted receipt.
        assertEquals(lines.filter { it.isNotEmpty() && it != sep }, (1..receipt.rows).map { receipt[it].trimEnd() }.filter { it.isNotEmpty() })
        // Block 'A' holds the eight lines from the date line onwards, items 3 to 10 of the list.
        assertEquals(lines.subList(3, 11), receipt['A'].lines().map { it.trimEnd() })

        // Locale.GERMANY switches the date to "31.01.2025" and the decimal point to a comma, and
        // the added DCC amount and provider show up in block 'A'.
        val dcc = receipt(values + mapOf(ReceiptFields.AMOUNT_DCC to Formats.Amount(1380, Currency.getInstance("USD")), ReceiptFields.DCC_PROVIDER to "Fexco"), Locale.GERMANY)
        assertEquals(listOf("31.01.2025         12:30", "PURCHASE       EUR 12,50", "", "AMOUNT DCC     USD 13,80", "", "DCC PROVIDER", "Fexco", ""),
            dcc['A'].lines().take(8).map { it.trimEnd() })
    }
}

/*
 * Holds the recognised receipt field names as string constants and builds block names from a fixed
 * prefix. The known names form a lookup set that also defines the object's iteration order and
 * text form.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Style

/** Recognised field names as constants. */
object ReceiptFields : Iterable<String> {
    /**
     * Shared by both block name builders; not itself listed among the known fields.
     */
    private const val BLOCK_PREFIX = "BLOCK_"
    /**
     * Suffix used only by dccBlockName.
     */
    private const val DCC = "DCC"

    const val AMOUNT = "AMOUNT"

    const val DATE = "DATE"

    const val TIME = "TIME"

    const val MONETARY_VALUE_SUBTOTAL = "MONETARY_VALUE_SUBTOTAL"
    const val MONETARY_VALUE_SURCHARGE = "MONETARY_VALUE_SURCHARGE"
    const val MONETARY_VALUE_EXTRA = "MONETARY_VALUE_EXTRA"
    const val MONETARY_VALUE = "MONETARY_VALUE"

    const val AMOUNT_SUBTOTAL = "AMOUNT_SUBTOTAL"
    const val AMOUNT_SURCHARGE = "AMOUNT_SURCHARGE"
    const val AMOUNT_EXTRA = "AMOUNT_EXTRA"

    const val CURRENCY = "CURRENCY"
    const val CURRENCY_DCC = "CURRENCY_DCC"
    const val MONETARY_VALUE_DCC = "MONETARY_VALUE_DCC"
    const val AMOUNT_DCC = "AMOUNT_DCC"
    const val DCC_MARKUP = "DCC_MARKUP"
    const val DCC_QUOTE = "DCC_QUOTE"
    const val DCC_PROVIDER = "DCC_PROVIDER"
    const val DCC_EXCHANGE_RATE = "DCC_EXCHANGE_RATE"
    const val DCC_EXCHANGE_RATE_SOURCE = "DCC_EXCHANGE_RATE_SOURCE"
    const val DCC_EXCHANGE_RATE_DATE = "DCC_EXCHANGE_RATE_DATE"
    const val DCC_EXCHANGE_RATE_DETAILS = "DCC_EXCHANGE_RATE_DETAILS"

    const val TYPE = "TYPE"

    const val CARD_NAME = "CARD_NAME"
    const val PSN = "PSN"
    const val CARD_SCHEME = "CARD_SCHEME"
    const val CVM_USED = "CVM_USED"
    const val CONTACTLESS_USED = "CONTACTLESS_USED"
    const val PARTIAL_PAN = "PARTIAL_PAN"
    const val PROCESSOR = "PROCESSOR"

    const val TERM = "TERM"
    const val STAN = "STAN"
    const val ICC = "ICC"
    const val AI = "AI"
    const val AMN = "AMN"
    const val TCC = "TCC"
    const val MN = "MN"
    const val ATC = "ATC"
    const val AED = "AED"
    const val AID = "AID"
    const val ATERM = "ATERM"
    const val ARC = "ARC"
    const val AC = "AC"

    const val AUTH_CODE = "AUTH_CODE"
    const val AUTH_RESULT = "AUTH_RESULT"

    const val SEPARATOR = "SEPARATOR"

    const val BLOCK = "BLOCK"

    const val STORE_NAME = "STORE_NAME"

    const val STORE_ADDRESS = "STORE_ADDRESS"
    const val STORE_ZIP = "STORE_ZIP"
    const val STORE_CITY = "STORE_CITY"
    const val STORE_COUNTRY = "STORE_COUNTRY"
    const val STORE_PHONE = "STORE_PHONE"
    const val STORE_BRN = "STORE_BRN"

    /**
     * Uses block.name, so the result is the prefix followed by that name.
     */
    @JvmStatic
    fun blockName(block: Style): String = blockName(block.name)

    /**
     * Example: blockNameOf('A') gives BLOCK_A.
     */
    @JvmStatic
    fun blockNameOf(block: Char): String = blockName(block.toString())

    /**
     * Example: dccBlockName('A') gives BLOCK_A_DCC, the block name plus an underscore and the DCC
     * suffix.
     */
    @JvmStatic
    fun dccBlockName(block: Char): String = dccBlockName(block.toString())

    @JvmStatic
    fun blockName(block: String): String = BLOCK_PREFIX + block

    @JvmStatic
    fun dccBlockName(block: String): String = BLOCK_PREFIX + block + '_' + DCC

    /**
     * Lists every public constant of this object and neither private one, so a new constant must
     * be added here as well or isKnownField rejects it. The linked set keeps this order for
     * iteration and toString.
     */
    private val FIELD_NAMES: Set<String> = linkedSetOf(
        AC,
        AED,
        AI,
        AID,
        AMN,
        AMOUNT,
        AMOUNT_DCC,
        AMOUNT_EXTRA,
        AMOUNT_SUBTOTAL,
        AMOUNT_SURCHARGE,
        ARC,
        ATC,
        ATERM,
        AUTH_RESULT,
        AUTH_CODE,
        BLOCK,
        CARD_NAME,
        CARD_SCHEME,
        CONTACTLESS_USED,
        CURRENCY,
        CURRENCY_DCC,
        CVM_USED,
        DATE,
        DCC_MARKUP,
        DCC_QUOTE,
        DCC_PROVIDER,
        DCC_EXCHANGE_RATE,
        DCC_EXCHANGE_RATE_DATE,
        DCC_EXCHANGE_RATE_DETAILS,
        DCC_EXCHANGE_RATE_SOURCE,
        ICC,
        MN,
        MONETARY_VALUE,
        MONETARY_VALUE_DCC,
        MONETARY_VALUE_EXTRA,
        MONETARY_VALUE_SUBTOTAL,
        MONETARY_VALUE_SURCHARGE,
        PARTIAL_PAN,
        PROCESSOR,
        PSN,
        SEPARATOR,
        STAN,
        STORE_ADDRESS,
        STORE_BRN,
        STORE_CITY,
        STORE_COUNTRY,
        STORE_NAME,
        STORE_PHONE,
        STORE_ZIP,
        TCC,
        TERM,
        TIME,
        TYPE,
    )

    /**
     * Exact, case-sensitive lookup: BLOCK is known, while generated names such as BLOCK_A are not,
     * since they are absent from the set.
     */
    @JvmStatic
    fun isKnownField(field: String) = FIELD_NAMES.contains(field)

    /**
     * Yields names in the FIELD_NAMES order, so a loop over ReceiptFields sees the same sequence
     * that toString prints.
     */
    override fun iterator(): Iterator<String> = FIELD_NAMES.iterator()

    override fun toString() = FIELD_NAMES.toString()
}

package io.renbeza.client.transaction

/**
 * All codes here lie within TRANSACTION_FAILURE_CODE_MIN to TRANSACTION_FAILURE_CODE_MAX (1000 to
 * 1999). Codes are plain Ints, so names sharing a value, such as 1810 or 1420, cannot be told
 * apart by the receiver.
 */
object TransactionFailures {

    /** Transaction has been canceled by the cashier or customer, cardholder canceled transaction on entering pin. */
    @JvmField
    val TRANSACTION_CANCELLED: Int = 1100

    /** Transaction cannot be canceled. */
    @JvmField
    val TRANSACTION_NOT_CANCELABLE: Int = 1810

    /** Transaction cannot be canceled. */
    @JvmField
    val TRANSACTION_NOT_CANCELLABLE: Int = 1810

    /** Transaction declined by the bank, processor or issuer. */
    @JvmField
    val TRANSACTION_DECLINED: Int = 1000

    /** Transaction declined by processor as it is duplicated. */
    @JvmField
    val TRANSACTION_DUPLICATED: Int = 1010

    /** General transaction failure. */
    @JvmField
    val TRANSACTION_FAILED: Int = 1200

    /** Incorrect transaction flow from POS application. */
    @JvmField
    val TRANSACTION_INCOMPLETE: Int = 1300

    /** Transaction data not found on backend server. */
    @JvmField
    val TRANSACTION_NOT_FOUND: Int = 1800

    /**
     * Feature codes are grouped by hundreds: loyalty 14xx, store card 15xx, surcharge 16xx, DCC
     * 17xx. 1398 and 1399 sit just below the loyalty block.
     */
    @JvmField
    val TRANSACTION_LOYALTY_NOT_SUPPORTED: Int = 1400

    @JvmField
    val TRANSACTION_FEATURE_NOT_SUPPORTED: Int = 1398

    @JvmField
    val TRANSACTION_FEATURE_NOT_AVAILABLE: Int = 1399

    @JvmField
    val TRANSACTION_STORE_CARD_NOT_SUPPORTED: Int = 1500

    @JvmField
    val TRANSACTION_SURCHARGE_NOT_SUPPORTED: Int = 1600

    @JvmField
    val TRANSACTION_DCC_NOT_SUPPORTED: Int = 1700

    /** Customer did not confirm loyalty. */
    @JvmField
    val TRANSACTION_LOYALTY_NOT_CONFIRMED: Int = 1410

    /** Customer did not confirm card storage. */
    @JvmField
    val TRANSACTION_STORE_CARD_NOT_CONFIRMED: Int = 1510

    /** Storing card token failed. */
    @JvmField
    val TRANSACTION_STORE_CARD_FAILED: Int = 1550

    /**
     * Within a group, x10 is used for not confirmed (1410, 1510, 1610) and x20 for not available
     * (1420, 1620, 1720).
     */
    @JvmField
    val TRANSACTION_SURCHARGE_NOT_CONFIRMED: Int = 1610

    /** No surcharge terminal(s) available to process transaction. */
    @JvmField
    val TRANSACTION_SURCHARGE_NOT_AVAILABLE: Int = 1620

    /** No DCC terminal(s) available to process transaction. */
    @JvmField
    val TRANSACTION_DCC_NOT_AVAILABLE: Int = 1720

    /** No loyalty terminal(s) available to process transaction. */
    @JvmField
    val TRANSACTION_LOYALTY_NOT_AVAILABLE: Int = 1420

    /** @deprecated use [TRANSACTION_LOYALTY_NOT_AVAILABLE] */
    @Deprecated(message = "use [TRANSACTION_LOYALTY_NOT_AVAILABLE]")
    @JvmField
    val TRANSACTION_LOYALTY_UNAVAILABLE: Int = 1420
}

/*
 * Enumerates the privileges this SDK knows; every constant reports unknown as false.
 */
package io.renbeza.client

/**
 * The privileges known to this SDK.
 */
enum class Privileges : Privilege {
    LOGIN,
    CONFIG,
    CONFIG_ADMIN,
    CONFIG_ADMIN_REMOTE,
    PURCHASE,
    PURCHASE_LATE_AMOUNT,
    REFUND,
    REFUND_LATE_AMOUNT,
    CANCELLATION,
    GET_TRANSACTIONS,
    GET_TRANSACTIONS_REMOTE,
    STORE_CARD,
    TIPPING,
    SURPLUS;

    /**
     * Shared by every constant.
     */
    override val unknown: Boolean = false

}

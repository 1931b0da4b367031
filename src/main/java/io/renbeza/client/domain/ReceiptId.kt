package io.renbeza.client.domain

/**
 * Identifies a [Receipt]; superseded by [ReceiptToken].
 *
 * @see Receipt
 */
@Suppress("UNUSED")
@Deprecated("Redundant type alias")
interface ReceiptId

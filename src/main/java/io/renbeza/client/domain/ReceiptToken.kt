package io.renbeza.client.domain

import io.renbeza.client.meta.ShortLived

/**
 * A [ReceiptToken] identifies a [Receipt] by its [token] and [scheme].
 *
 * @see Receipt
 */
@Suppress("DEPRECATION")
@ShortLived
interface ReceiptToken : ReceiptId {

    val token: String

    /**
     * Defaults to the token, so an implementation that does not override it never returns null.
     */
    val id: String?
        get() = token

    val scheme: Scheme

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

}

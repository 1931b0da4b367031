package io.renbeza.client.transaction

import io.renbeza.client.Privileges
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.meta.Require

/**
 * Requests that the card credential of a payment is stored for later use, as a card token of the
 * given payment service [provider], or of the terminal's default provider when `null`. The stored
 * card comes back as the transaction's card token.
 *
 * Instances are compared by identity.
 */
@Require(privileges = [Privileges.STORE_CARD])
class StoreCard @JvmOverloads constructor(val provider: PaymentServiceProvider? = null) {

    override fun toString(): String = "store-card:${provider?.name ?: "default"}"

}

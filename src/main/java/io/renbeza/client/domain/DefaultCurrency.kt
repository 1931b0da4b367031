package io.renbeza.client.domain

import java.util.Currency

/**
 * Supplies the currency to fall back to when a lookup finds none.
 */
fun interface DefaultCurrency {

    operator fun invoke(): Currency?

}

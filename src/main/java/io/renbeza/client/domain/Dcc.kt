/*
 * Describes a dynamic currency conversion: the converted amount, an optional markup, the rate with
 * its timestamp and source, and the provider.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output

/**
 * Dynamic currency conversion.
 */
interface Dcc : Output {

    val amount: Amount

    val markup: Double?

    val exchangeRate: Double

    val exchangeRateDate: Long

    val exchangeRateSource: String

    val provider: String

}

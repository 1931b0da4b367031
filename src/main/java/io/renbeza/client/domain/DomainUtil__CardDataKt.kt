@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import java.util.Locale

/**
 * CardData destructures in six components: aid, acquirerAid, consumerDevice, cardLocales,
 * cardCurrency, amount. CardToken and PaymentServiceProvider each destructure in two.
 */
operator fun CardData.component1() = aid

operator fun CardToken.component1() = token

operator fun PaymentServiceProvider.component1() = id

operator fun CardData.component2() = acquirerAid

operator fun CardToken.component2() = provider

operator fun PaymentServiceProvider.component2() = name

operator fun CardData.component3() = consumerDevice

operator fun CardData.component4() = cardLocales

operator fun CardData.component5() = cardCurrency

operator fun CardData.component6() = amount

/**
 * First of the supported card locales, if any.
 * @see [supportedCardLocales]
 */
fun CardData.supportedCardLocale(): Locale? = supportedCardLocales().firstOrNull()

/**
 * Non-null locales of the card, or an empty list.
 * @see [CardData.cardLocales]
 */
fun CardData.supportedCardLocales(): List<Locale> = cardLocales?.values?.filterNotNull() ?: emptyList()

/*
 * Builds Amount values from minor units, major decimals or ICU CurrencyAmount. Currency codes
 * resolve through Currencies.of, which throws on unknown codes. The helpers also edit minor units
 * one decimal digit at a time, with optional bounds applied by the coerce functions. ICU
 * conversions require API level N.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import android.icu.util.CurrencyAmount
import android.os.Build.VERSION_CODES.N
import androidx.annotation.RequiresApi
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.impl.AmountMath
import java.math.BigDecimal
import java.math.RoundingMode
import java.math.RoundingMode.UNNECESSARY
import java.util.Currency
import kotlin.math.abs
import android.icu.util.Currency as IcuCurrency

/**
 * Creates an [Amount] from a major value, converted via its decimal string representation.
 */
@DelicateRenbezaApi
fun amountOf(major: Double, currencyCode: Any, roundingMode: RoundingMode): Amount =
    amountOf(major.toBigDecimal(), currencyCode, roundingMode)

/**
 * Throws IllegalArgumentException when the currency code cannot be resolved.
 */
fun amountOf(minor: Long, currencyCode: Any): Amount =
    Amount(minor, Currencies.of(currencyCode))

/**
 * Rounding to the currency's minor units is left to Amount.of.
 */
@DelicateRenbezaApi
fun amountOf(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Amount =
    Amount.of(major, currencyCode, roundingMode)

// Appends a digit to the minor units, capped at maxValue
@JvmOverloads
fun Amount.appendDigit(digit: Char, maxValue: Long? = null): Amount =
    appendDigit(digit.digitToInt(), maxValue)

/**
 * The digit's decimal text is appended to minor: 123 with 4 gives 1234, and 12 is reduced to 2 by
 * % 10. If the text overflows Long, the amount stays unchanged. The result is then capped by
 * maxValue.
 */
@JvmOverloads
fun Amount.appendDigit(digit: Int, maxValue: Long? = null): Amount =
    ("$minor${digit % 10}".toLongOrNull()?.let { copy(minor = it) } ?: this).coerceAtMost(maxValue)

/**
 * The bound's minor units are used, or null when minValue is null, which leaves the amount
 * unchanged.
 */
fun Amount.coerceAtLeast(minValue: Amount?): Amount =
    AmountMath.requireSameCurrency(this, minValue).coerceAtLeast(minValue?.minor)

/**
 * Replaces the minor units by [minValue] if its absolute value is at least [minor].
 */
fun Amount.coerceAtLeast(minValue: Long?): Amount =
    if (minValue == null || abs(minValue) < minor) this else copy(minor = minValue)

/**
 * The bound's minor units are used, or null when maxValue is null, which leaves the amount
 * unchanged.
 */
fun Amount.coerceAtMost(maxValue: Amount?): Amount =
    AmountMath.requireSameCurrency(this, maxValue).coerceAtMost(maxValue?.minor)

/**
 * With minor 500, a max of 300 gives 300, since 300 > 500 is false; with minor 200 the amount
 * stays unchanged.
 */
fun Amount.coerceAtMost(maxValue: Long?): Amount =
    if (maxValue == null || abs(maxValue) > minor) this else copy(minor = maxValue)

// optionally limited to min value
@JvmOverloads
fun Amount.deleteDigit(minValue: Long? = null): Amount =
    if (minor <= 0) this else copy("${minor.toString().dropLast(1)}".ifBlank{"0"}.toLong()).coerceAtLeast(minValue)

/**
 * Amount destructures as minor, currency, major.
 */
operator fun Amount.component1() = minor

operator fun Amount.component2() = currency

operator fun Amount.component3() = major

/**
 * Converts this ICU [CurrencyAmount] to an [Amount].
 */
@JvmOverloads
@RequiresApi(N)
fun CurrencyAmount.toAmount(roundingMode: RoundingMode = UNNECESSARY): Amount =
    toBigDecimal().let { amountOf(it, currency, roundingMode) }

/**
 * BigDecimal numbers are kept as is; other Number types go through Double.
 */
@RequiresApi(N) @InternalRenbezaApi
fun CurrencyAmount.toBigDecimal(): BigDecimal =
    (number as? BigDecimal) ?: number.toDouble().toBigDecimal()

/**
 * Builds an ICU currency from this currency's ISO code.
 */
@RequiresApi(N)
fun Amount.toCurrencyAmount(): CurrencyAmount =
    CurrencyAmount(major, currency.toIcuCurrency())

@RequiresApi(N)
fun Currency.toIcuCurrency(): IcuCurrency =
    IcuCurrency.getInstance(currencyCode)

/**
 * Goes through the IcuCurrency branch of Currencies.get, so an unresolved code throws
 * IllegalArgumentException.
 */
@RequiresApi(N)
fun IcuCurrency.toCurrency(): Currency =
    Currencies.of(this)

package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.raiseFailure
import io.renbeza.client.meta.format.Formats
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.Objects
import kotlin.math.sign

internal object AmountMath {

    /**
     * Throws failure 320/1020 when currencies differ; a null other passes.
     */
    fun Amount.requireSameCurrency(other: Amount?): Amount = apply {
        if (other != null && currency != other.currency) throw raiseFailure(ClientFailure(code = 320, number = 1020, message = "invalid amount: $other != $this"))
    }

    // math

    fun Amount.percentOf(percentage: Double, roundingMode: RoundingMode): Amount = when {
        percentage < 0.0 -> throw raiseFailure(ClientFailure(code = 320, number = 1025, message = "$percentage < 0"))
        else -> try {
            // movePointLeft(2) divides by 100: 12.50 at 10% gives 1.25, so 125 minor units.
            // Double.toString keeps 0.1 as 0.1, not its binary expansion.
            major
                    .movePointLeft(2)
                    .multiply(percentage.toString().toBigDecimal())
                    .fromMajor(currency, roundingMode)
        } catch (e: Exception) {
            throw raiseFailure(ClientFailure(code = 320, number = 1025, message = "cannot $this / 100 * $percentage", cause = e))
        }
    }

    fun Amount.multiplyBy(multiplier: Double, roundingMode: RoundingMode): Amount = try {
        major.multiply(multiplier.toString().toBigDecimal()).fromMajor(currency, roundingMode)
    } catch (e: Exception) {
        throw raiseFailure(ClientFailure(code = 320, number = 1023, message = "cannot $this * $multiplier", cause = e))
    }

    fun Amount.divideBy(divisor: Double, roundingMode: RoundingMode): Amount = when {
        // Zero is rejected up front with its own number, 1021, instead of surfacing as an
        // ArithmeticException under 1022.
        divisor == 0.0 -> throw raiseFailure(ClientFailure(code = 320, number = 1021, message = "divide by zero: $this"))
        else -> try {
            major.divide(divisor.toString().toBigDecimal(), currency.defaultFractionDigits, roundingMode).fromMajor(currency, roundingMode)
        } catch (e: Exception) {
            throw raiseFailure(ClientFailure(code = 320, number = 1022, message = "cannot $this / $divisor", cause = e))
        }
    }


    // converts a major unit value into an amount in minor units of the currency
    fun BigDecimal.fromMajor(currency: Currency, roundingMode: RoundingMode): Amount {
        try {
            val negative = signum() < 0
            val defaultFractionDigits = currency.defaultFractionDigits
            val decimals = setScale(defaultFractionDigits, roundingMode).abs().divideAndRemainder(BigDecimal.ONE)
            val integral = decimals[0]
            val fractional = decimals[1]
            var minor = if (integral.compareTo(BigDecimal.ZERO) == 0) {
                if (fractional.compareTo(BigDecimal.ZERO) == 0) "0" else fractional.toString().substring(2)
            } else {
                val issuedAtRearSection = if (fractional.compareTo(BigDecimal.ZERO) == 0) "".padEnd(defaultFractionDigits, '0') else fractional.toString().substring(2)
                StringBuilder(integral.toBigInteger().toString()).append(issuedAtRearSection)
            }.toString().toLong()
            if (negative) minor *= -1
            return Amount(minor, currency)
        } catch (e: Exception) {
            throw raiseFailure(ClientFailure(code = 320, number = 1024, message = "invalid amount: ($this, $currency) - ${e.message}", cause = e))
        }
    }


    // hash equals

    fun Amount.hashAmount(): Int = Objects.hash(minor, currency)

    fun Amount.equalsAmount(other: Any?): Boolean = when {
        other !is Amount -> false
        this === other -> true
        else -> minor == other.minor && currency == other.currency
    }

    /**
     * Throws on a currency mismatch; the result is only -1, 0 or 1.
     */
    fun Amount.compareAmounts(other: Amount): Int = (requireSameCurrency(other).minor - other.minor).sign

    // implementation

    fun Amount.withMinor(value: Long, currency: Currency): Amount = when {
        this.minor == value && this.currency == currency -> this
        else -> Amount(value, currency)
    }

    fun Amount.plusMinor(value: Long?): Amount = when {
        // Null or zero returns the same instance.
        value == null || value == 0L -> this
        else -> copy(value + minor)
    }

    fun Amount.minusMinor(value: Long?): Amount = when {
        value == null || value == 0L -> this
        else -> copy(minor - value)
    }

    /**
     * A null locale falls back to Denmark's locale.
     */
    fun Amount.format(displayLocale: Locale?, displayCurrency: Int): String =
            Formats.forLocale(displayLocale ?: Country.Denmark.locale()).format(minor, currency, displayCurrency)

    /**
     * Example: 1235 minor EUR gives 12.35.
     */
    fun Amount.toDecimal(): BigDecimal = BigDecimal.valueOf(minor).movePointLeft(currency.defaultFractionDigits)


    fun Amount.subtract(other: Amount?): Amount = requireSameCurrency(other).minus(other?.minor)

    fun Amount.add(other: Amount?): Amount = requireSameCurrency(other).plus(other?.minor)
}

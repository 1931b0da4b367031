/*
 * Arithmetic, comparison and formatting helpers for Amount, which keeps its value as a Long count
 * of minor units plus a Currency. Percentage, multiplication and division work in BigDecimal major
 * units and go back to minor units through fromMajor, which also applies rounding. Addition,
 * subtraction and comparison first pass through requireSameCurrency. Every failure is thrown as a
 * ClientFailure with code 320, and the detailed code identifies the operation.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.format.Formats
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.Objects
import kotlin.math.sign

internal object AmountMath {

    /**
     * Returns the receiver unchanged when other is null or shares its currency, so callers can
     * chain on the result; throws on a currency mismatch.
     */
    fun requireSameCurrency(amount: Amount, other: Amount?): Amount = amount.apply {
        if (other != null && currency != other.currency) throw ClientFailure(code = 320, detailedCode = 1020, message = "invalid amount: $other != $this").asFailureException()
    }

    // math

    fun percentOf(amount: Amount, percentage: Double, roundingMode: RoundingMode): Amount = when {
        // Negative percentages are rejected before any arithmetic.
        percentage < 0.0 -> throw ClientFailure(code = 320, detailedCode = 1025, message = "$percentage < 0").asFailureException()
        else -> try {
            // movePointLeft(2) divides by 100, and the Double goes through toString so its short
            // decimal form is used. Example: 12.50 at 10.0 gives 0.1250 × 10.0 = 1.25000, and
            // fromMajor turns that into 125 minor units.
            fromMajor(amount.major
                    .movePointLeft(2)
                    .multiply(percentage.toString().toBigDecimal()), amount.currency, roundingMode)
        } catch (e: Exception) {
            throw ClientFailure(code = 320, detailedCode = 1025, message = "cannot $amount / 100 * $percentage", error = e).asFailureException()
        }
    }

    fun multiplyBy(amount: Amount, multiplier: Double, roundingMode: RoundingMode): Amount = try {
        fromMajor(amount.major.multiply(multiplier.toString().toBigDecimal()), amount.currency, roundingMode)
    } catch (e: Exception) {
        throw ClientFailure(code = 320, detailedCode = 1023, message = "cannot $amount * $multiplier", error = e).asFailureException()
    }

    fun divideBy(amount: Amount, divisor: Double, roundingMode: RoundingMode): Amount = when {
        divisor == 0.0 -> throw ClientFailure(code = 320, detailedCode = 1021, message = "divide by zero: $amount").asFailureException()
        else -> try {
            // The quotient is already scaled to the currency's fraction digits with the caller's
            // rounding mode, so the setScale in fromMajor changes nothing afterwards.
            fromMajor(amount.major.divide(divisor.toString().toBigDecimal(), amount.currency.defaultFractionDigits, roundingMode), amount.currency, roundingMode)
        } catch (e: Exception) {
            throw ClientFailure(code = 320, detailedCode = 1022, message = "cannot $amount / $divisor", error = e).asFailureException()
        }
    }


    // converts a major unit value into an amount in minor units of the currency
    fun fromMajor(major: BigDecimal, currency: Currency, roundingMode: RoundingMode): Amount {
        // Works on the absolute value and puts the sign back at the end. The integral digits and
        // the fraction digits (the text after "0.") are joined into one string and parsed as a
        // Long.
        with(major) { try {
            val negative = signum() < 0
            val defaultFractionDigits = currency.defaultFractionDigits
            // Example: -3.456 with 2 fraction digits and HALF_UP becomes 3.46, which splits into
            // [3, 0.46] and gives "3" + "46" = 346. The sign step then makes it -346.
            val decimals = setScale(defaultFractionDigits, roundingMode).abs().divideAndRemainder(BigDecimal.ONE)
            val integral = decimals[0]
            val fractional = decimals[1]
            var minor = if (integral.compareTo(BigDecimal.ZERO) == 0) {
                // With a zero integral part, 0.07 yields "07", and toLong drops the leading zero
                // to give 7.
                if (fractional.compareTo(BigDecimal.ZERO) == 0) "0" else fractional.toString().substring(2)
            } else {
                // A zero remainder is replaced by zero padding so the digits still shift: 5.00
                // gives "5" + "00" = 500. For a currency with no fraction digits the padding is
                // empty.
                val issuedAtRearSection = if (fractional.compareTo(BigDecimal.ZERO) == 0) "".padEnd(defaultFractionDigits, '0') else fractional.toString().substring(2)
                StringBuilder(integral.toBigInteger().toString()).append(issuedAtRearSection)
            }.toString().toLong()
            // The sign was dropped by abs() above, so it is restored here.
            if (negative) minor *= -1
            return Amount(minor, currency)
        } catch (e: Exception) {
            throw ClientFailure(code = 320, detailedCode = 1024, message = "invalid amount: ($this, $currency) - ${e.message}", error = e).asFailureException()
        } }
    }


    // hash equals

    fun hashAmount(amount: Amount): Int = Objects.hash(amount.minor, amount.currency)

    /**
     * Equal when both the minor count and the currency match; the hash uses the same two fields.
     */
    fun equalsAmount(amount: Amount, other: Any?): Boolean = when {
        other !is Amount -> false
        amount === other -> true
        else -> amount.minor == other.minor && amount.currency == other.currency
    }

    /**
     * Gives only -1, 0 or 1, from the sign of the minor difference, after the currency check,
     * which throws on a mismatch.
     */
    fun compareAmounts(amount: Amount, other: Amount): Int = (requireSameCurrency(amount, other).minor - other.minor).sign

    // implementation

    fun withMinor(amount: Amount, value: Long, currency: Currency): Amount = when {
        // The same instance is returned when nothing would change.
        amount.minor == value && amount.currency == currency -> amount
        else -> Amount(value, currency)
    }

    fun plusMinor(amount: Amount, value: Long?): Amount = when {
        // Null or zero leaves the amount untouched and returns the same instance.
        value == null || value == 0L -> amount
        else -> amount.copy(value + amount.minor)
    }

    fun minusMinor(amount: Amount, value: Long?): Amount = when {
        value == null || value == 0L -> amount
        else -> amount.copy(amount.minor - value)
    }

    /**
     * A null displayLocale falls back to the Denmark country locale.
     */
    fun format(amount: Amount, displayLocale: Locale?, displayCurrency: Int): String =
            Formats.forLocale(displayLocale ?: Country.Denmark.locale()).format(amount.minor, amount.currency, displayCurrency)

    /**
     * Example: 125 minor units with 2 fraction digits gives 1.25.
     */
    fun toMajor(amount: Amount): BigDecimal = BigDecimal.valueOf(amount.minor).movePointLeft(amount.currency.defaultFractionDigits)


    /**
     * A null other passes the currency check and hands a null minor value to minus.
     */
    fun subtract(amount: Amount, other: Amount?): Amount = requireSameCurrency(amount, other).minus(other?.minor)

    fun add(amount: Amount, other: Amount?): Amount = requireSameCurrency(amount, other).plus(other?.minor)
}

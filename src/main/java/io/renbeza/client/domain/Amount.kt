package io.renbeza.client.domain

import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.impl.AmountMath
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale

/**
 * An amount with currency, kept as a [minor] value together with its [currency].
 *
 * @property minor The minor amount value (e.g. cents, 2_000 (for [Locale.US]), not 20.00).
 * @property major The major amount value (e.g. 20.00 (for [Locale.US]), not 2_000).
 * @property fractionDigits The default fraction digits of this amount's currency.
 * @property currency The currency of this amount.
 */
public class Amount(minor: Long, currency: Currency) : Comparable<Amount> {

    /**
     * The DISPLAY_CURRENCY_* constants are the accepted values for the displayCurrency argument of
     * forDisplay.
     */
    public companion object {

        /** Discards the currency iso code when formatting a string. */
        public const val DISPLAY_CURRENCY_NONE = 0
        /** Adds the currency iso code when formatting a string. */
        public const val DISPLAY_CURRENCY_ISO_CODE = 1
        /** Adds the currency symbol when formatting a string. */
        public const val DISPLAY_CURRENCY_SYMBOL = 2

        /**
         * Construction of an amount with a floating point value and a currency, using [roundingMode] for rounding.
         *
         * The input [major] value is taken to be described in the major amount value (e.g. `10.00` for [Locale.US]'s $10).
         *
         * @param major the amount value in a major denomination (i.e. unit value 1, e.g. not minor cents).
         * @param currencyCode the currency for the amount.
         * @param roundingMode mode that determines how to round the input value.
         * @return the amount using minor unit values.
         */
        @DelicateRenbezaApi
        @JvmStatic
        public fun of(major: Double, currencyCode: Any, roundingMode: RoundingMode): Amount {
            // Goes through the shortest decimal string of the double, so 0.1 stays exactly 0.1.
            // Passing the double straight to BigDecimal would keep its binary expansion,
            // 0.1000000000000000055...
            return of(BigDecimal(major.toString()), currencyCode, roundingMode)
        }

        /**
         * Construction of an amount with a decimal value and a currency, using [roundingMode] for rounding.
         * The input [major] value is taken to be described in the major amount value (e.g. `10.00` for [Locale.US]'s $10).
         *
         * @param major the amount value in a major denomination (i.e. unit value 1, e.g. not minor cents).
         * @param currencyCode the currency for the amount.
         * @param roundingMode mode that determines how to round the input value.
         * @return the amount using minor unit values.
         */
        @DelicateRenbezaApi
        @JvmStatic
        public fun of(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Amount {
            // Rounding to minor units happens in AmountMath, using the currency resolved from
            // currencyCode.
            return AmountMath.fromMajor(major, Currencies.of(currencyCode), roundingMode)
        }
    }

    /**
     * Amount of minor units. For USD, that would be cents (centavo).
     */
    public val minor: Long = minor

    /**
     * The fraction digits that this amount's currency defines.
     */
    public val fractionDigits: Int get() = currency.defaultFractionDigits

    /**
     * Amount of minor units. For USD, that would be cents (centavo).
     */
    public val value: Long get() = minor

    /**
     * Currency this amount represents.
     */
    public val currency: Currency = currency

    /**
     * Amount of major currency.
     */
    public val major: BigDecimal = AmountMath.toMajor(this)

    /**
     * The code is trimmed first, so " USD " resolves the same as "USD".
     */
    public constructor(value: Long, currencyCode: String) : this(value, Currencies.of(currencyCode.trim()))
    public constructor(value: Long, locale: Locale) : this(value, Currencies.of(locale))

    /**
     * Returns a copy of this amount.
     */
    public fun copy(): Amount {
        return copy(minor, currency)
    }

    /**
     * Returns a copy of this amount with a new [minor] value.
     */
    public fun copy(minor: Long): Amount {
        return copy(minor, currency)
    }

    /**
     * Returns a copy of this amount that has the [minor] value in the given [currency].
     * No exchange calculations are made in this operation.
     */
    public fun copy(minor: Long, currency: Currency): Amount {
        // Only the currency is swapped and the number is kept. Copying 2000 USD with EUR gives
        // 2000 EUR, which is 20.00 in both. With JPY, which has 0 fraction digits, it is 2000 JPY,
        // not 20.
        return AmountMath.withMinor(this, minor, currency)
    }

    /**
     * Compares this amount with the [other] amount.
     */
    override operator fun compareTo(other: Amount): Int {
        return AmountMath.compareAmounts(this, other)
    }

    /**
     * Equality of this amount with the [other] object.
     */
    override fun equals(other: Any?): Boolean {
        return AmountMath.equalsAmount(this, other)
    }
    override fun hashCode(): Int {
        return AmountMath.hashAmount(this)
    }

    /**
     * A string with a [minor] amount and its associated currency code (e.g. "2000 USD" for 20.00 in [Locale.US]).
     */
    override fun toString(): String {
        // Prints the minor value and the currency's ISO code: 20.00 USD gives "2000 USD". Use
        // forDisplay for a formatted major value.
        return "$minor $currency"
    }

    /**
     * Creates a string representation of this amount by the locale of the given [displayCountry].
     * The [displayCurrency] tells how to show the currency.
     */
    @JvmOverloads
    public fun forDisplay(displayCountry: Country, displayCurrency: Int = DISPLAY_CURRENCY_ISO_CODE): String {
        return forDisplay(displayCountry.locale(), displayCurrency)
    }

    /**
     * Creates a string representation of this amount by the given [displayLocale].
     * The [displayCurrency] tells how to show the currency.
     */
    @JvmOverloads
    public fun forDisplay(displayLocale: Locale, displayCurrency: Int = DISPLAY_CURRENCY_ISO_CODE): String {
        // displayCurrency is expected to be one of the DISPLAY_CURRENCY_* constants.
        return AmountMath.format(this, displayLocale, displayCurrency)
    }

    /**
     * Value negation of the [minor] value of this amount.
     */
    public fun negated(): Amount {
        // Zero is its own negation, so the same instance is returned instead of a new one.
        if (minor == 0L) {
            return this
        }
        // Plain Long negation, so Long.MIN_VALUE stays Long.MIN_VALUE. The currency is kept.
        return Amount(-minor, currency)
    }

    /**
     * Produces an amount with the given [minor] value added to this amount.
     */
    public operator fun plus(minor: Long?): Amount {
        // The operand is nullable; AmountMath decides what a null minor does.
        return AmountMath.plusMinor(this, minor)
    }

    /**
     * Produces an amount with the given [amount] added to this amount.
     */
    public operator fun plus(amount: Amount?): Amount {
        return AmountMath.add(this, amount)
    }

    /**
     * Produces an amount with the given [minor] value subtracted from this amount.
     */
    public operator fun minus(minor: Long?): Amount {
        return AmountMath.minusMinor(this, minor)
    }

    /**
     * Produces an amount with the given [amount] subtracted from this amount.
     */
    public operator fun minus(amount: Amount?): Amount {
        return AmountMath.subtract(this, amount)
    }

    /**
     * Calculates an amount of this amount in which the value of this is multiplied by a [multiplier] number,
     * rounding half up.
     */
    @DelicateRenbezaApi
    public operator fun times(multiplier: Number): Amount {
        // HALF_UP by default: 1001 × 0.5 = 500.5 becomes 501.
        return times(multiplier, RoundingMode.HALF_UP)
    }

    /**
     * Calculates an amount of this amount in which the value of this is multiplied by a [multiplier] number.
     * The [roundingMode] tells how to infer the new minor value of the amount.
     */
    @DelicateRenbezaApi
    public fun times(multiplier: Number, roundingMode: RoundingMode): Amount {
        // The multiplier is converted to Double first, so a Long or BigDecimal beyond 2^53 loses
        // precision before the multiplication.
        return AmountMath.multiplyBy(this, multiplier.toDouble(), roundingMode)
    }

    /**
     * Calculates an amount of this amount in which the value of this is divided by a [divisor] number,
     * rounding half up.
     */
    @DelicateRenbezaApi
    public operator fun div(divisor: Number): Amount {
        // HALF_UP by default: 1001 / 2 = 500.5 becomes 501.
        return div(divisor, RoundingMode.HALF_UP)
    }

    /**
     * Calculates an amount of this amount in which the value of this is divided by a [divisor] number.
     * The [roundingMode] tells how to infer the new minor value of the amount.
     */
    @DelicateRenbezaApi
    public fun div(divisor: Number, roundingMode: RoundingMode): Amount {
        // Like times, the divisor is converted to Double before dividing.
        return AmountMath.divideBy(this, divisor.toDouble(), roundingMode)
    }

    /**
     * Creates an amount from this amount in which the value is a percentage of this amount using the [percentage] value.
     * The [roundingMode] tells how to infer the new [minor] value of the amount.
     */
    public fun percent(percentage: Double, roundingMode: RoundingMode = RoundingMode.HALF_UP): Amount {
        // Uses the same HALF_UP default as times and div.
        return AmountMath.percentOf(this, percentage, roundingMode)
    }
}

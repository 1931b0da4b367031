/*
 * Holds the locale, date and time formatters, optional time zone, default country and a currency
 * digit count used when formatting. Every secondary constructor leads into the primary one.
 * Integer styles, arbitrary objects and pattern strings are turned into formatters through
 * Formatters, and a nullable Int currency is wrapped in an IntValue that falls back to 1. The init
 * block then pushes a non-null time zone into both formatters, so construction changes the
 * formatter objects it receives.
 */
package io.renbeza.client.meta.format

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class FormatSettings(
    val locale: Locale,
    val dateFormatter: DateFormat,
    val timeFormatter: DateFormat,
    val timeZone: TimeZone? = null,
    val defaultCountry: String = "dk",
    val displayCurrency: IntValue = IntValue { 1 }
) {

    @JvmOverloads
    constructor(
        locale: Locale,
        dateFormat: Int = DateFormat.MEDIUM,
        timeFormat: Int = DateFormat.SHORT,
        timeZone: TimeZone? = null,
        defaultCountry: String = "dk",
        displayCurrency: IntValue
    ) : this(locale, Formatters.dateFormatter(locale, dateFormat), Formatters.timeFormatter(locale, timeFormat), timeZone, defaultCountry, displayCurrency)

    // A null displayCurrency becomes an IntValue yielding 1. Passing 2 gives currencyDigits 2, and
    // passing nothing gives 1.
    @JvmOverloads
    constructor(
        locale: Locale,
        dateFormat: Int = DateFormat.MEDIUM,
        timeFormat: Int = DateFormat.SHORT,
        timeZone: TimeZone? = null,
        defaultCountry: String = "dk",
        displayCurrency: Int? = null
    ) : this(locale, dateFormat, timeFormat, timeZone, defaultCountry, IntValue { displayCurrency ?: 1 })

    @JvmOverloads
    constructor(
        locale: Locale,
        date: Any?,
        time: Any?,
        timeZone: TimeZone? = null,
        defaultCountry: String = "dk",
        displayCurrency: Int? = null
    ) : this(locale, Formatters.dateFormatter(locale, date), Formatters.timeFormatter(locale, time), timeZone, defaultCountry, IntValue { displayCurrency ?: 1 })

    @JvmOverloads
    constructor(
        locale: Locale,
        datePattern: String?,
        timePattern: String? = null,
        timeZone: TimeZone? = null,
        defaultCountry: String = "dk",
        displayCurrency: IntValue
    ) : this(locale, Formatters.dateFormatter(locale, datePattern), Formatters.timeFormatter(locale, timePattern), timeZone, defaultCountry, displayCurrency)

    @JvmOverloads
    constructor(locale: Locale,
                datePattern: String?,
                timePattern: String? = null,
                timeZone: TimeZone? = null,
                defaultCountry: String = "dk",
                displayCurrency: Int? = null
    ) : this(locale, datePattern, timePattern, timeZone, defaultCountry, IntValue { displayCurrency ?: 1 })

    @JvmOverloads
    constructor(
        locale: Locale,
        dateFormatter: SimpleDateFormat,
        timeFormatter: SimpleDateFormat,
        timeZone: TimeZone? = null,
        defaultCountry: String = "dk",
        displayCurrency: Int? = null
    ) : this(locale, dateFormatter, timeFormatter, timeZone, defaultCountry, IntValue { displayCurrency ?: 1 })

    // Calls displayCurrency.value() on every read rather than storing the result, so the digit
    // count follows whatever the IntValue returns at that moment.
    val currencyDigits: Int get() = displayCurrency.value()

    init {
        // The formatters are changed in place, so a formatter instance shared by two settings ends
        // up with the time zone of whichever was built last. A null zone leaves each formatter's
        // own zone untouched.
        if (timeZone != null) {
            dateFormatter.timeZone = timeZone
            timeFormatter.timeZone = timeZone
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is FormatSettings) {
            // Currencies are compared by their current value() results rather than by IntValue
            // identity, since two lambdas that both return 1 are distinct objects.
            other === this || locale == other.locale && dateFormatter == other.dateFormatter && timeFormatter == other.timeFormatter && timeZone == other.timeZone && defaultCountry == other.defaultCountry && displayCurrency.value() == other.displayCurrency.value()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Hashing on the locale alone stays consistent with equals, because equal settings always
        // share a locale.
        return locale.hashCode()
    }

    override fun toString(): String {
        return locale.toString()
    }
}

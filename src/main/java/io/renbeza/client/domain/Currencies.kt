/*
 * Resolves java.util.Currency values from alpha codes, numeric codes, digit strings, locales,
 * countries and ICU currencies. The operator get(Any?) dispatches on the input's type. Digit
 * strings and numbers go to get(Int), which scans ICU's currencies and caches each hit. Other
 * strings go to get(String), which accepts only three-letter codes. When nothing matches, the
 * DefaultCurrency fallback is invoked. The of variants wrap the same lookups and throw
 * IllegalArgumentException with a "!" prefix when nothing resolves.
 */
package io.renbeza.client.domain

import android.os.Build
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import android.icu.util.Currency as IcuCurrency

/**
 * Lookup of [Currency] instances by alpha or numeric code, locale, country or ICU currency.
 */
object Currencies {

    /**
     * Captured once when the object initializes, so every availability check uses that instant for
     * the rest of the process.
     */
    private val today = Date()

    // numeric code to currency, filled by lookups via ICU
    private val currencyCache = ConcurrentHashMap<Int, Currency>()

    @JvmStatic
    fun defaultCurrency(): Currency? {
        // Uses the currency of the device's default locale; get(Locale) returns null when the JDK
        // has none for it.
        return get(Locale.getDefault())
    }

    @JvmStatic
    fun defaultCurrency(code: Any): Currency {
        // The device currency wins; code is only resolved when the default locale yields none, and
        // of throws if that fails too.
        return defaultCurrency() ?: of(code)
    }

    @JvmStatic
    fun get(numeric: Int): Currency? {
        // Only successful lookups are cached, so an unknown numeric code rescans the ICU list on
        // every call.
        currencyCache[numeric]?.let { return it }
        // ICU currency APIs need API level N or above, and only this path fills the cache. On
        // older devices numeric lookups therefore return null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            try {
                for (available in IcuCurrency.getAvailableCurrencies()) {
                    val alpha = available.currencyCode
                    // One numeric code can belong to several alpha codes over time; passing today
                    // as both bounds keeps only one in use now, and the first match wins.
                    if (available.numericCode == numeric && IcuCurrency.isAvailable(alpha, today, today))
                        return Currency.getInstance(alpha).also { currencyCache.put(numeric, it) }

                }
            } catch (e: Throwable) {
                // lookup failures are treated as an unknown currency
            }
        // Reached on a cache miss with no match, on old API levels, or after any throwable in the
        // ICU scan.
        return null
    }

    @JvmStatic
    operator fun get(code: Any?, currency: DefaultCurrency? = null): Currency? {
        // For example "978" goes to get(978), while "eur" goes to get("eur") and becomes EUR.
        // runCatching absorbs toInt failures on digit strings too large for Int. The fallback runs
        // only when the dispatch gives null.
        return when (code) {
            is Currency -> code
            is CharSequence -> if (code.digitsOnly()) runCatching { get(code.toString().toInt()) }.getOrNull() else get(code.toString())
            is Number -> get(code.toInt())
            is Locale -> runCatching { Currency.getInstance(code) }.getOrNull()
            is Country -> get(code.locale())
            else -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                (code as? IcuCurrency)?.let { runCatching { get(it.currencyCode) }.getOrNull() }
            } else null
        } ?: currency?.invoke()
    }

    @JvmStatic
    fun get(code: Any?, currency: Currency?): Currency? {
        // Wraps a plain Currency, possibly null, as a constant fallback.
        return get(code, DefaultCurrency { currency })
    }

    @JvmStatic
    fun get(alpha: String): Currency? {
        // Other lengths skip the JDK lookup entirely. Locale.US uppercasing keeps locale-specific
        // case rules from changing the letters.
        if (alpha.length == 3) {
            try {
                return Currency.getInstance(alpha.uppercase(Locale.US))
            } catch (e: IllegalArgumentException) {
            }
        }
        return null
    }

    @JvmStatic
    fun of(numeric: Int): Currency {
        return get(numeric) ?: throw IllegalArgumentException("!$numeric")
    }

    @JvmStatic
    fun of(code: Any?): Currency {
        // The fallback lambda throws, so a failed resolution raises IllegalArgumentException from
        // inside get.
        return of(code) { throw IllegalArgumentException("!$code") }
    }

    @JvmStatic
    fun of(code: Any?, currency: DefaultCurrency): Currency {
        // Also throws when the supplied fallback itself returns null.
        return get(code, currency) ?: throw IllegalArgumentException("!$code")
    }

    @JvmStatic
    fun of(code: Any?, currency: Currency): Currency {
        return of(code) { currency }
    }

    @JvmStatic
    fun of(alpha: String): Currency {
        return get(alpha) ?: throw IllegalArgumentException("!$alpha")
    }

}

package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.math.BigDecimal
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Localises receipt values after [settings]; [names] holds localised field names by field.
 */
class Formats @JvmOverloads constructor(
    val settings: FormatSettings,
    private val names: Map<String, String> = emptyMap()
) {
    val locale: Locale get() = settings.locale

    /** An amount in minor units of its currency. */
    data class Amount(val value: Long, val currency: Currency)

    /** An instant in epoch milliseconds, shown in [zone] or, when null, in the settings' zone. */
    data class Timestamp(val time: Long, val zone: TimeZone? = null) {
        fun zoneFor(formats: Formats): TimeZone? = zone ?: formats.settings.timeZone
    }

    @JvmOverloads
    fun formatDate(time: Long, zone: TimeZone? = null): String = format(settings.dateFormatter, time, zone)

    @JvmOverloads
    fun formatTime(time: Long, zone: TimeZone? = null): String = format(settings.timeFormatter, time, zone)

    private fun format(formatter: DateFormat, time: Long, zone: TimeZone?) =
        (formatter.clone() as DateFormat).apply { if (zone != null) timeZone = zone }.format(Date(time))

    /**
     * Formats [minor] units of [currency] with its fraction digits. [displayCurrency] 0 shows the
     * number alone, 1 puts the ISO code before it and any other value the currency symbol.
     */
    fun format(minor: Long, currency: Currency, displayCurrency: Int): String {
        val digits = currency.defaultFractionDigits.coerceAtLeast(0)
        val number = NumberFormat.getNumberInstance(locale)
            .apply { minimumFractionDigits = digits; maximumFractionDigits = digits }
            .format(BigDecimal.valueOf(minor, digits))
        return when (displayCurrency) {
            0 -> number
            1 -> "${currency.currencyCode} $number"
            else -> "${currency.getSymbol(locale)} $number"
        }
    }

    fun formatAmount(amount: Amount) = format(amount.value, amount.currency, settings.currencyDigits)

    fun formatCurrency(currency: Currency): String = currency.currencyCode

    /** A markup given in percent, e.g. 3.5 gives "3.5%". */
    fun formatMarkup(markup: Double): String =
        NumberFormat.getPercentInstance(locale).apply { maximumFractionDigits = 2 }.format(markup / 100)

    fun formatDouble(value: Double): String =
        NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 6 }.format(value)

    fun formatValue(field: String, value: Any?): Any? = value?.toString()

    /** The localised name of [field], or null to keep [name]. */
    fun formatName(field: String, name: Any?): String? = names[field]

    /** Name-only entries for the fields of [template] (all named fields when null) that have a localised name. */
    fun fieldsFor(template: ReceiptLayout?): Map<String, LocalisedFields.FieldValue> =
        (template?.blockNames ?: names.keys).mapNotNull { field ->
            names[field]?.let { field to LocalisedFields.FieldValue(it, null, true) }
        }.toMap()

    override fun toString() = "$settings"

    companion object {
        @JvmStatic
        fun forLocale(locale: Locale) = Formats(FormatSettings(locale))
    }
}

/** Date and time formatters from a format setting: a DateFormat, a style, a style name, a custom spec or a pattern. */
object Formatters {
    internal val STYLES = mapOf("short" to DateFormat.SHORT, "medium" to DateFormat.MEDIUM,
        "long" to DateFormat.LONG, "full" to DateFormat.FULL)

    @JvmStatic
    fun dateFormatter(locale: Locale, format: Any?) = formatter(locale, format ?: DateFormat.MEDIUM, true)

    @JvmStatic
    fun timeFormatter(locale: Locale, format: Any?) = formatter(locale, format ?: DateFormat.SHORT, false)

    private fun formatter(locale: Locale, format: Any, date: Boolean): DateFormat = when (format) {
        is DateFormat -> format
        is Int -> if (date) DateFormat.getDateInstance(format, locale) else DateFormat.getTimeInstance(format, locale)
        else -> "$format".let { spec ->
            STYLES[spec]?.let { formatter(locale, it, date) }
                ?: if (spec.startsWith("custom")) custom(locale, spec, date) else SimpleDateFormat(spec, locale)
        }
    }

    /**
     * "custom[-short]:d=LETTERS;s=SEPARATOR" changes the locale's medium (short) pattern: Y gives
     * four-digit years, H a 24-hour clock, S seconds and !S none; SEPARATOR goes between date fields.
     */
    private fun custom(locale: Locale, spec: String, date: Boolean): DateFormat {
        val options = spec.substringAfter(':', "").split(';')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val style = if (spec.startsWith("custom-short")) DateFormat.SHORT else DateFormat.MEDIUM
        var pattern = (formatter(locale, style, date) as SimpleDateFormat).toPattern()
        for (part in Regex("!?[YHS]").findAll(options["d"].orEmpty())) pattern = when (part.value) {
            "Y" -> pattern.replace(Regex("y+"), "yyyy")
            "H" -> pattern.replace(Regex("[hK]+"), "HH").replace(Regex("[\\s\\u00a0\\u202f]*a"), "")
            "S" -> if ('s' in pattern) pattern else pattern.replace("mm", "mm:ss")
            "!S" -> pattern.replace(Regex("[^Hhkm]*s+"), "")
            else -> pattern
        }
        options["s"]?.let { pattern = pattern.replace(Regex("(?<=[dMy])[^dMy']+(?=[dMy])"), it) }
        return SimpleDateFormat(pattern, locale)
    }
}

object LocaleFormatter {
    /** The text form of a date or time format setting, which Formatters reads back; null for null. */
    @JvmStatic
    fun format(setting: Any?): String? = when (setting) {
        null -> null
        is Int -> Formatters.STYLES.entries.firstOrNull { it.value == setting }?.key ?: "$setting"
        is SimpleDateFormat -> setting.toPattern()
        else -> "$setting"
    }
}

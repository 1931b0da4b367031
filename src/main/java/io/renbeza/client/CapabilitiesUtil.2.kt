@file:JvmMultifileClass
@file:JvmName("CapabilitiesUtil")

package io.renbeza.client

import androidx.annotation.StringRes
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.Locale

/**
 * "und" is the undetermined-language tag, so a locale carrying it counts as having no language,
 * just like a blank one.
 */
fun Locale.hasLanguage(): Boolean =
    !language.isNullOrBlank() && language != "und"

/**
 * Goes through Locale so the result is normalised to lowercase, e.g. "EN" gives "en".
 */
fun String?.languageOrNull(): String? =
    nullIfNotAvailable()?.let { Locale(it) }.languageOrNull()

fun Locale?.languageOrNull(): String? =
    this?.run { language?.takeIf { hasLanguage() }?.lowercase() }

/**
 * Both sides are normalised the same way, so two values without any language compare equal.
 */
fun Locale.sameLanguage(language: String?): Boolean =
    languageOrNull() == language?.let { Locale(it) }.languageOrNull()

fun Locale.sameLanguage(locale: Locale?): Boolean =
    sameLanguage(locale?.language)

fun Locale.hasCountry(): Boolean =
    countryOrNull() != null

fun Locale?.countryOrNull(): Country? =
    Country.Countries[this]

fun Locale.country(): Country =
    countryOrNull() ?: throw IllegalArgumentException("no country: $this")

fun Locale.language(): String =
    languageOrNull() ?: throw IllegalArgumentException("no language: $this")

fun textOf(text: String?): Pair<String?, String?> =
    textOf(null, text)

fun textOf(title: String?, text: String?): Pair<String?, String?> =
    title to text

fun textOf(@StringRes title: Int?, @StringRes text: Int?): Pair<Int?, Int?> =
    title to text

/**
 * Only the first character changes, and only when lowercase; titlecase keeps single-character
 * digraphs correct. An empty string is returned as is.
 */
@InternalRenbezaApi
public fun String.capitalize(locale: Locale): String =
    if (isNotEmpty()) {
        this[0].let {
            (if (it.isLowerCase()) it.titlecase(locale) else it.toString()) + substring(1)
        }
    } else this

fun String?.toLocaleOrNull(): Locale? {
    // Null or blank input gives null, and any exception from parsing also gives null rather than
    // propagating.
    return if (this?.isNotBlank() == true) {
        try {
            Locale.forLanguageTag(this.trim())
        } catch (e: Exception) {
            null
        }
    } else null
}

fun String?.toLocale(locale: Locale): Locale {
    return toLocaleOrNull() ?: locale
}

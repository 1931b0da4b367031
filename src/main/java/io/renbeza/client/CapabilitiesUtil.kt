/*
 * Extension functions answer questions about a client's capabilities, such as readiness,
 * privileges, supported actions, locales, languages, currencies and card applications, and add
 * helpers for locales and strings. The Client functions delegate to its clientManager. The
 * ClientManager functions read its capabilities, or connect to fetch them when a callback is
 * given. The Capabilities functions accept a null receiver and fall back to empty sets, false,
 * null or the device locale. The locale helpers compare only lowercased language codes, so every
 * locale choice below depends on them.
 */
@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import androidx.annotation.StringRes
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.Currency
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Because of JvmMultifileClass, Java callers reach every function below as a static method on the
 * CapabilitiesUtil facade. A null receiver is passed on as is, so `privilege in client` compiles
 * even when client is null.
 */
operator fun Client?.contains(privilege: Privilege?): Boolean =
    this?.clientManager.contains(privilege)

/**
 * A null client gives false, because the null travels through ClientManager to the Capabilities
 * overload, which checks for null.
 */
operator fun Client?.contains(actionClass: Class<Action<*>>?): Boolean =
    this?.clientManager.contains(actionClass)

/**
 * Returns null rather than false when the client or its capabilities are absent.
 */
@Deprecated("")
@HandledThread
fun Client?.ready(): Boolean? =
    this?.clientManager.ready()

@Deprecated("")
fun Client.ready(callback: CallerCallback<Boolean>) {
    // Goes through ClientManager.ready, which connects and reports readiness.ready.
    clientManager.ready(callback)
}

fun Client.readiness(callback: CallerCallback<Readiness>) {
    clientManager.readiness(callback)
}

/**
 * A null manager passes null capabilities on, and that overload returns false.
 */
operator fun ClientManager?.contains(privilege: Privilege?): Boolean =
    this?.capabilities.contains(privilege)

operator fun ClientManager?.contains(actionClass: Class<Action<*>>?): Boolean =
    this?.capabilities.contains(actionClass)

@Deprecated("")
@HandledThread
fun ClientManager?.ready(): Boolean? =
    this?.capabilities.ready()

@Deprecated("")
fun ClientManager.ready(callback: CallerCallback<Boolean>) {
    // A null readiness, for example after a failure, reaches the callback as a null Boolean along
    // with the failure.
    readiness { readiness, failure -> callback(readiness?.ready, failure) }
}

fun ClientManager.readiness(callback: CallerCallback<Readiness>) {
    // Connects, or reuses the current connection, and reports the readiness of its capabilities.
    connect("readiness") { capabilities, failure -> callback(capabilities?.readiness, failure) }
}

/**
 * The eight component functions allow destructuring in this fixed order: configured,
 * authenticated, locked, expired, quarantined, ready, terminal, created. Reordering them silently
 * changes what existing destructuring declarations receive.
 */
operator fun Readiness.component1(): Boolean =
    configured

operator fun Readiness.component2(): Boolean =
    authenticated

operator fun Readiness.component3(): Boolean =
    locked

/**
 * Only this component is nullable.
 */
operator fun Readiness.component4(): Boolean? =
    expired

operator fun Readiness.component5(): Boolean =
    quarantined

operator fun Readiness.component6(): Boolean =
    ready

operator fun Readiness.component7(): ClientCompatibility =
    terminal

operator fun Readiness.component8(): Long =
    created

/**
 * Checks the request's action against the request's own capabilities.
 */
fun Request.supportedAction(): ClientCompatibility =
    capabilities.supportedAction(action)

@Deprecated("")
fun Capabilities?.ready(): Boolean? =
    this?.readiness?.ready

@Deprecated("")
fun Capabilities?.defaultLocale(): Locale? =
    this?.store?.country?.locale()

@Deprecated("")
fun Capabilities?.defaultLocale(default: Locale): Locale =
    defaultLocale() ?: default

/**
 * The first key class that the action is an instance of wins, so the map's iteration order decides
 * between a superclass key and a subclass key. Without a match the result is NONE.
 */
fun Capabilities.supportedAction(action: Action<*>): ClientCompatibility =
    supportedActions.entries.firstOrNull { it.key.isInstance(action) }?.value ?: ClientCompatibility.NONE

/**
 * Casts the class to ActionClass<*>? to reach that overload. A null receiver gives false.
 */
operator fun Capabilities?.contains(action: Class<Action<*>>?): Boolean =
    this != null && contains(action as ActionClass<*>?)

/**
 * Privileges are matched by name, not by equality, so separate instances with the same name match.
 * A null privilege gives false.
 */
operator fun Capabilities?.contains(privilege: Privilege?): Boolean =
    this != null && privilege != null && privileges.any { it.name == privilege.name }

fun Capabilities?.supportedAppLocale(tag: String?): Locale =
    supportedLocale(tag.toLocaleOrNull())

fun Capabilities?.supportedCardHolderLocale(tag: String?): Locale =
    supportedLocale(this?.store, tag)

fun Capabilities?.supportedLocale(locale: Locale?): Locale {
    // A locale of a supported language is kept; otherwise the first supported locale of that
    // language, then the default locale of the store, then the device locale.
    val languages = supportedLanguages()
    val language = locale.languageOrNull()
    return when {
        // Example: with supported languages {en, de}, fr-FR is not kept. The first supported
        // locale in French is searched for. Without one, the store's default locale is used, then
        // Locale.getDefault(). A locale without a language matches only supported locales that
        // also lack one.
        locale != null && language != null && language in languages -> locale
        else -> this?.supportedLocales?.firstOrNull { it.sameLanguage(language) } ?: defaultLocale(Locale.getDefault())
    }
}

/**
 * A valid tag takes precedence over the store country's locale.
 */
@JvmOverloads
fun Capabilities?.supportedLocale(store: Store?, tag: String? = null): Locale =
    supportedLocale(tag.toLocaleOrNull() ?: store?.country?.locale())

/**
 * Each tag is named in its own language and capitalized, for example fr to Français.
 */
@JvmOverloads
fun Capabilities?.supportedLanguageNames(languagesThatCouldBeSupported: Boolean = false): Map<String, String> =
    supportedLanguageTags(languagesThatCouldBeSupported).associateWith { tag ->
        Locale.forLanguageTag(tag).let { it.getDisplayLanguage(it).capitalize(it) }
    }

@JvmOverloads
fun Capabilities?.supportedLanguageTags(languagesThatCouldBeSupported: Boolean = false): Set<String> {
    // The languages that could be supported add those of the store country.
    val tags = this?.supportedLocales?.mapNotNullTo(LinkedHashSet()) { it.languageOrNull() } ?: LinkedHashSet()
    // The LinkedHashSet keeps first-seen order and drops duplicates, so en-US and en-GB give one
    // en. The store country's languages are appended after the supported ones.
    if (languagesThatCouldBeSupported) this?.store?.country?.language?.mapNotNullTo(tags) { it.languageOrNull() }
    return tags
}

fun Capabilities?.supportedLanguages(): Set<String> =
    supportedLanguageTags(false)

/**
 * Locales without a country that Country.Countries can resolve are dropped.
 */
fun Capabilities?.supportedCountries(): Set<Country> =
    this?.supportedLocales?.mapNotNullTo(LinkedHashSet()) { it.countryOrNull() } ?: emptySet()

/**
 * The store country's currency is preferred over the first supported currency.
 */
fun Capabilities?.defaultCurrency(): Currency? =
    this?.store?.country?.currency() ?: this?.supportedCurrencies?.firstOrNull()

fun Capabilities?.defaultCurrency(default: Any): Currency =
    defaultCurrency() ?: Currencies.of(default)

/**
 * The cast fixes the type of the null argument. When value gives no currency, the capabilities'
 * default is used, then default.
 */
fun Capabilities?.currency(value: Any, default: Any): Currency =
    Currencies.get(value, null as Currency?) ?: defaultCurrency(default)

fun Capabilities?.cardScheme(applicationId: String): String? =
    this?.get(applicationId)?.scheme

fun Capabilities?.cardName(applicationId: String): String? =
    this?.get(applicationId)?.name

/**
 * Schemes may be null and are skipped, while names are mapped as they are. The caller's collection
 * is filled and returned, and for a null receiver it is returned unchanged.
 */
fun <C : MutableCollection<String>> Capabilities?.cardSchemes(into: C): C =
    this?.supportedApplicationIds?.values?.mapNotNullTo(into) { it.scheme } ?: into

fun <C : MutableCollection<String>> Capabilities?.cardNames(into: C): C =
    this?.supportedApplicationIds?.values?.mapTo(into) { it.name } ?: into

fun <C : MutableCollection<String>> Capabilities?.cardApplicationIds(into: C): C =
    this?.supportedApplicationIds?.keys?.toCollection(into) ?: into

fun Capabilities?.cardSchemes(): LinkedHashSet<String> =
    cardSchemes(LinkedHashSet())

fun Capabilities?.cardNames(): LinkedHashSet<String> =
    cardNames(LinkedHashSet())

fun Capabilities?.cardApplicationIds(): LinkedHashSet<String> =
    cardApplicationIds(LinkedHashSet())

fun Capabilities?.acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal? =
    this?.terminal?.acquirerTerminal(processor)

/**
 * Throws when Country.Countries has no entry for this locale.
 */
fun Locale.country(): Country =
    countryOrNull() ?: throw IllegalArgumentException("no country: $this")

fun Locale?.countryOrNull(): Country? =
    Country.Countries[this]

fun Locale.hasCountry(): Boolean =
    countryOrNull() != null

/**
 * und is the BCP 47 code for an undetermined language.
 */
fun Locale.hasLanguage(): Boolean =
    !language.isNullOrBlank() && language != "und"

fun Locale.language(): String =
    languageOrNull() ?: throw IllegalArgumentException("no language: $this")

fun Locale?.languageOrNull(): String? =
    this?.run { language?.takeIf { hasLanguage() }?.lowercase() }

/**
 * The whole string becomes the Locale language and is not parsed as a tag, unlike toLocaleOrNull.
 */
fun String?.languageOrNull(): String? =
    nullIfNotAvailable()?.let { Locale(it) }.languageOrNull()

/**
 * A null tag equals only a locale that has no language.
 */
fun Locale.sameLanguage(tag: String?): Boolean =
    languageOrNull() == tag?.let { Locale(it) }.languageOrNull()

fun Locale.sameLanguage(other: Locale?): Boolean =
    sameLanguage(other?.language)

@InternalRenbezaApi
public fun String.capitalize(locale: Locale): String =
    if (isNotEmpty()) {
        // Only a lowercase first character is title-cased; other characters stay as they are.
        this[0].let {
            (if (it.isLowerCase()) it.titlecase(locale) else it.toString()) + substring(1)
        }
    } else this

fun String?.toLocale(default: Locale): Locale {
    return toLocaleOrNull() ?: default
}

fun String?.toLocaleOrNull(): Locale? {
    return if (this?.isNotBlank() == true) {
        try {
            // The tag is trimmed first; any exception gives null instead.
            Locale.forLanguageTag(this.trim())
        } catch (e: Exception) {
            null
        }
    } else null
}

/**
 * Pairs two optional string resource ids as they are.
 */
fun textOf(@StringRes first: Int?, @StringRes second: Int?): Pair<Int?, Int?> =
    first to second

/**
 * With JvmOverloads, Java callers also get a one-argument form with second set to null.
 */
@JvmOverloads
fun textOf(first: String?, second: String? = null): Pair<String?, String?> =
    first to second

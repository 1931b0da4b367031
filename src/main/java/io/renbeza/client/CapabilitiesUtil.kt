@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import androidx.annotation.StringRes
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.Currency
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Because of JvmMultifileClass, Java callers reach every function below as a static method on the
 * CapabilitiesUtil facade. Each one only forwards to RenbezaClient.Capabilities. A null receiver
 * is passed on as is, so `privilege in client` compiles even when client is null.
 */
operator fun Client?.contains(privilege: Privilege?): Boolean =
    RenbezaClient.Capabilities.contains(this, privilege)

operator fun Client?.contains(actionClass: Class<Action<*>>?): Boolean =
    RenbezaClient.Capabilities.contains(this, actionClass)

@Deprecated("")
@HandledThread
fun Client?.ready(): Boolean? =
    RenbezaClient.Capabilities.ready(this)

@Deprecated("")
fun Client.ready(callback: CallerCallback<Boolean>) {
    RenbezaClient.Capabilities.ready(this, callback)
}

fun Client.readiness(callback: CallerCallback<Readiness>) {
    RenbezaClient.Capabilities.readiness(this, callback)
}

operator fun ClientManager?.contains(privilege: Privilege?): Boolean =
    RenbezaClient.Capabilities.contains(this, privilege)

operator fun ClientManager?.contains(actionClass: Class<Action<*>>?): Boolean =
    RenbezaClient.Capabilities.contains(this, actionClass)

@Deprecated("")
@HandledThread
fun ClientManager?.ready(): Boolean? =
    RenbezaClient.Capabilities.ready(this)

@Deprecated("")
fun ClientManager.ready(callback: CallerCallback<Boolean>) {
    RenbezaClient.Capabilities.ready(this, callback)
}

fun ClientManager.readiness(callback: CallerCallback<Readiness>) {
    RenbezaClient.Capabilities.readiness(this, callback)
}

/**
 * component1 to component8 let a Readiness be destructured as `val (a, b, ...) = readiness`. Each
 * variable binds by position, so changing the order of these functions changes what existing
 * destructuring code receives.
 */
operator fun Readiness.component1(): Boolean =
    RenbezaClient.Capabilities.component1(this)

operator fun Readiness.component2(): Boolean =
    RenbezaClient.Capabilities.component2(this)

operator fun Readiness.component3(): Boolean =
    RenbezaClient.Capabilities.component3(this)

/**
 * Unlike its neighbours, this position is Boolean?, so a destructured fourth variable can be null.
 */
operator fun Readiness.component4(): Boolean? =
    RenbezaClient.Capabilities.component4(this)

operator fun Readiness.component5(): Boolean =
    RenbezaClient.Capabilities.component5(this)

operator fun Readiness.component6(): Boolean =
    RenbezaClient.Capabilities.component6(this)

operator fun Readiness.component7(): ClientCompatibility =
    RenbezaClient.Capabilities.component7(this)

operator fun Readiness.component8(): Long =
    RenbezaClient.Capabilities.component8(this)

fun Request.supportedAction(): ClientCompatibility =
    RenbezaClient.Capabilities.supportedAction(this)

@Deprecated("")
fun Capabilities?.ready(): Boolean? =
    RenbezaClient.Capabilities.ready(this)

@Deprecated("")
fun Capabilities?.defaultLocale(): Locale? =
    RenbezaClient.Capabilities.defaultLocale(this)

@Deprecated("")
fun Capabilities?.defaultLocale(default: Locale): Locale =
    RenbezaClient.Capabilities.defaultLocale(this, default)

fun Capabilities.supportedAction(action: Action<*>): ClientCompatibility =
    RenbezaClient.Capabilities.supportedAction(this, action)

operator fun Capabilities?.contains(action: Class<Action<*>>?): Boolean =
    RenbezaClient.Capabilities.contains(this, action)

operator fun Capabilities?.contains(privilege: Privilege?): Boolean =
    RenbezaClient.Capabilities.contains(this, privilege)

fun Capabilities?.supportedAppLocale(tag: String?): Locale =
    RenbezaClient.Capabilities.supportedAppLocale(this, tag)

fun Capabilities?.supportedCardHolderLocale(tag: String?): Locale =
    RenbezaClient.Capabilities.supportedCardHolderLocale(this, tag)

fun Capabilities?.supportedLocale(locale: Locale?): Locale =
    RenbezaClient.Capabilities.supportedLocale(this, locale)

/**
 * JvmOverloads gives Java both supportedLocale(caps, store) and supportedLocale(caps, store, tag).
 * The shorter form passes tag as null.
 */
@JvmOverloads
fun Capabilities?.supportedLocale(store: Store?, tag: String? = null): Locale =
    RenbezaClient.Capabilities.supportedLocale(this, store, tag)

@JvmOverloads
fun Capabilities?.supportedLanguageNames(languagesThatCouldBeSupported: Boolean = false): Map<String, String> =
    RenbezaClient.Capabilities.supportedLanguageNames(this, languagesThatCouldBeSupported)

@JvmOverloads
fun Capabilities?.supportedLanguageTags(languagesThatCouldBeSupported: Boolean = false): Set<String> =
    RenbezaClient.Capabilities.supportedLanguageTags(this, languagesThatCouldBeSupported)

fun Capabilities?.supportedLanguages(): Set<String> =
    RenbezaClient.Capabilities.supportedLanguages(this)

fun Capabilities?.supportedCountries(): Set<Country> =
    RenbezaClient.Capabilities.supportedCountries(this)

fun Capabilities?.defaultCurrency(): Currency? =
    RenbezaClient.Capabilities.defaultCurrency(this)

fun Capabilities?.defaultCurrency(default: Any): Currency =
    RenbezaClient.Capabilities.defaultCurrency(this, default)

fun Capabilities?.currency(value: Any, default: Any): Currency =
    RenbezaClient.Capabilities.currency(this, value, default)

fun Capabilities?.cardScheme(applicationId: String): String? =
    RenbezaClient.Capabilities.cardScheme(this, applicationId)

fun Capabilities?.cardName(applicationId: String): String? =
    RenbezaClient.Capabilities.cardName(this, applicationId)

/**
 * The caller picks the collection type through C, and the result is typed as that same C.
 */
fun <C : MutableCollection<String>> Capabilities?.cardSchemes(into: C): C =
    RenbezaClient.Capabilities.cardSchemes(this, into)

fun <C : MutableCollection<String>> Capabilities?.cardNames(into: C): C =
    RenbezaClient.Capabilities.cardNames(this, into)

fun <C : MutableCollection<String>> Capabilities?.cardApplicationIds(into: C): C =
    RenbezaClient.Capabilities.cardApplicationIds(this, into)

/**
 * A LinkedHashSet keeps entries in insertion order and holds each value once.
 */
fun Capabilities?.cardSchemes(): LinkedHashSet<String> =
    RenbezaClient.Capabilities.cardSchemes(this)

fun Capabilities?.cardNames(): LinkedHashSet<String> =
    RenbezaClient.Capabilities.cardNames(this)

fun Capabilities?.cardApplicationIds(): LinkedHashSet<String> =
    RenbezaClient.Capabilities.cardApplicationIds(this)

fun Capabilities?.acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal? =
    RenbezaClient.Capabilities.acquirerTerminal(this, processor)

fun Locale.country(): Country =
    RenbezaClient.Capabilities.country(this)

/**
 * Only this variant takes a nullable Locale. country() needs a non-null receiver.
 */
fun Locale?.countryOrNull(): Country? =
    RenbezaClient.Capabilities.countryOrNull(this)

fun Locale.hasCountry(): Boolean =
    RenbezaClient.Capabilities.hasCountry(this)

fun Locale.hasLanguage(): Boolean =
    RenbezaClient.Capabilities.hasLanguage(this)

fun Locale.language(): String =
    RenbezaClient.Capabilities.language(this)

fun Locale?.languageOrNull(): String? =
    RenbezaClient.Capabilities.languageOrNull(this)

fun String?.languageOrNull(): String? =
    RenbezaClient.Capabilities.languageOrNull(this)

fun Locale.sameLanguage(tag: String?): Boolean =
    RenbezaClient.Capabilities.sameLanguage(this, tag)

fun Locale.sameLanguage(other: Locale?): Boolean =
    RenbezaClient.Capabilities.sameLanguage(this, other)

@InternalRenbezaApi
fun String.capitalize(locale: Locale): String =
    RenbezaClient.Capabilities.capitalize(this, locale)

fun String?.toLocale(default: Locale): Locale =
    RenbezaClient.Capabilities.toLocale(this, default)

fun String?.toLocaleOrNull(): Locale? =
    RenbezaClient.Capabilities.toLocaleOrNull(this)

/**
 * This overload has no default for second. A call with a single argument therefore resolves only
 * to the String version. textOf(null, null) fits both overloads, so at least one argument has to
 * be typed.
 */
fun textOf(@StringRes first: Int?, @StringRes second: Int?): Pair<Int?, Int?> =
    RenbezaClient.Capabilities.textOf(first, second)

/**
 * JvmOverloads adds a one-argument textOf(first) for Java, which passes second as null.
 */
@JvmOverloads
fun textOf(first: String?, second: String? = null): Pair<String?, String?> =
    RenbezaClient.Capabilities.textOf(first, second)

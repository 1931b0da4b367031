/*
 * Merges two capability snapshots, decides when capabilities must be fetched again, and picks a
 * store locale to add to the supported set. `plus` takes each field from the right operand through
 * `selectField`, which reads the field and clears that field's bit in one flag word when the right
 * operand does not support it. The flag word starts as the left operand's flags and is passed by
 * reference, so each selection updates the same value. Nullable `supports` treats a missing
 * snapshot as supporting everything.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.languageOrNull
import io.renbeza.client.hasLanguage
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Store
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Each flag is a distinct single bit, so flags combine with `or` and are removed with `and
 * flag.inv()`.
 */
internal const val PRIVILEGES_FLAG:     Int = 0b0000_0001
internal const val GATEWAY_FLAG:        Int = 0b0000_0010
internal const val PARTNER_FLAG:        Int = 0b0000_0100
internal const val LOCALES_FLAG:        Int = 0b0000_1000
internal const val SCHEMES_FLAG:        Int = 0b0001_0000
internal const val TIPPING_FLAG:        Int = 0b0010_0000
internal const val CODES_FLAG:          Int = 0b0100_0000
internal const val COMPATIBILITY_FLAG:  Int = 0b1000_0000
internal const val STORE_LOCALE_FLAG:  Int = 0b1_0000_0000

/**
 * With a null request the state check is still true, because `null != false`. Example: fetched
 * 960000 ms ago exceeds 900000, so a refresh is needed if the state is complete or unknown.
 */
internal fun Capabilities2?.needsRefresh(request: ManagedRequest?): Boolean =
    // local requests and missing, unready, unfresh or outdated (15 minutes) capabilities need a refresh
    (request?.info?.descriptor?.isLocal == true ||
            this == null || this.readiness?.ready != true || !this.isFresh ||
                    (System.currentTimeMillis() - this.fetchedAt > 900_000L))
            // never while the request state is not complete
            && (request?.state?.complete != false)

/**
 * A null operand yields the other one unchanged. Scalar fields prefer the right operand and fall
 * back to the left only where the `?:` operator is used.
 */
internal operator fun Capabilities2?.plus(other: Capabilities2?): Capabilities2? {

    if (this == null) return other
    if (other == null) return this

    // Example: left flags 0b0001_1000 and a right operand lacking LOCALES_FLAG end as 0b0001_0000.
    val flagsRef = Ref.IntRef()
    flagsRef.element = this.flags

    val privileges = other.selectField(this, flagsRef, PRIVILEGES_FLAG, PrivilegesSelector)
    val gateway = other.selectField(this, flagsRef, GATEWAY_FLAG, GatewaySelector)
    val schemes = other.selectField(this, flagsRef, SCHEMES_FLAG, SchemesSelector)
    val locales = other.selectField(this, flagsRef, LOCALES_FLAG, LocalesSelector)
    val codes = other.selectField(this, flagsRef, CODES_FLAG, CodesSelector)
    val tippingVariants = other.selectField(this, flagsRef, TIPPING_FLAG, TippingVariantsSelector)
    val compatibilityMap = other.selectField(this, flagsRef, COMPATIBILITY_FLAG, CompatibilityMapSelector)

    // The preferred default scheme is kept only if it appears in the merged schemes, otherwise the
    // default becomes null.
    val selectedScheme = schemes.find {
        it == (other.defaultScheme ?: this.defaultScheme)
    }
    // The store is only used to pick a locale, and the store-locale bit is cleared only when the
    // right operand brings its own store.
    val store1 = if (other.store != null) {
        if (!other.supports(STORE_LOCALE_FLAG)) flagsRef.element = flagsRef.element and STORE_LOCALE_FLAG.inv()
        other.store
    } else this.store
    val selectedLocale1 = store1.selectLocale(locales)

    val authenticated = other.authenticated ?: this.authenticated
    val locked = other.locked ?: this.locked
    val paymentServiceProvider = other.paymentServiceProvider ?: this.paymentServiceProvider

    // `selectLocale` returns null for an already supported locale, so at most one locale is added.
    val selectedLocales = if (selectedLocale1 == null) locales else locales + selectedLocale1

    val merged = Capabilities2(
            client = other.client,
            version = other.version,
            partnerId = other.partnerId,
            protocol = other.protocol,
            deviceType = other.deviceType,
            authenticated = authenticated,
            locked = locked,
            gateway = gateway,
            paymentServiceProvider = paymentServiceProvider,
            flags = flagsRef.element,
            privileges = privileges,
            defaultScheme = selectedScheme,
            schemes = schemes,
            locales = selectedLocales,
            tippingVariants = tippingVariants,
            codes = codes,
            compatibilityMap = compatibilityMap
    )

    // An equal result returns the left operand's instance rather than a new copy.
    return if (merged == this) this else merged

}

/**
 * A null snapshot counts as supporting every capability.
 */
internal fun Capabilities2?.supports(capability: Int) : Boolean =
    this == null || this.supports(capability)

internal fun Capabilities2?.lacks(capability: Int) =
    !supports(capability)

/**
 * The receiver's value is used. If the receiver lacks the flag, the flag is cleared.
 */
internal fun <T> Capabilities2.selectField(
        other: Capabilities2,
        flags: Ref.IntRef,
        flag: Int,
        selector: (Capabilities2) -> T
): T {
    if (!this.supports(flag)) {
        flags.element = flags.element and flag.inv()
    }
    return selector(this)
}

/**
 * The result is a locale to add to `supportedLocales`, or null when there is no store, the country
 * locale has no language, or the chosen locale is already supported.
 */
internal fun Store?.selectLocale(

        supportedLocales: Collection<Locale>
): Locale? {

    this ?: return null

    var selectedLocale = country?.locale()?.takeIf { it.hasLanguage() } ?: return null
    val supportedLanguages = supportedLocales.mapNotNull { it.languageOrNull() }

    when {
        // Example: a country locale in German with only English supported switches to that
        // country's English locale, or to plain English if the country is not found.
        !supportedLanguages.contains(selectedLocale.language) -> {
            val country = Country.Countries.get(selectedLocale)
            selectedLocale = country?.locale(Locale.ENGLISH.language) ?: Locale.ENGLISH
        }
    }

    return if (supportedLocales.contains(selectedLocale)) null else selectedLocale

}

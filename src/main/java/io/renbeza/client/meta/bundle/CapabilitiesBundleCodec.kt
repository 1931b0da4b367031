/*
 * Encodes Capabilities2 into a PersistableBundle under fixed string keys and decodes it back, with
 * the terminal, its store and each acquirer terminal nested as bundles of their own. Lists of
 * records travel as parallel arrays matched by index. Nullable flags are written only when set, so
 * decoding can tell absent from false through containsKey. Decoding drops names it cannot resolve,
 * such as unknown privileges, action classes or compatibility values, but the terminal part
 * requires its store and processor.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.textOutput
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Descriptor
import io.renbeza.client.OutputType
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Tier
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.Capabilities2
import io.renbeza.client.meta.dispatch.SdkVersion
import io.renbeza.client.meta.impl.AcquirerTerminalImpl
import io.renbeza.client.meta.impl.AidRecord
import io.renbeza.client.meta.impl.ConfigState
import io.renbeza.client.meta.impl.StoreImpl
import io.renbeza.client.meta.impl.TerminalImpl
import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.protocol.Protocol
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

/**
 * The capabilities of the Renbeza app as they travel in the result chunk of its answer to a
 * capabilities request: the app, its readiness, privileges, schemes, locales, supported actions
 * and the configured terminal with its store and acquirer terminals. Absent values stay absent.
 */
object CapabilitiesBundleCodec {

    /**
     * Every key written here must match the one fromBundle reads; null strings are stored as null
     * and read back as null.
     */
    fun toBundle(capabilities: Capabilities2): PersistableBundle = PersistableBundle().apply {
        val app = capabilities.client
        putString("app", app.appPackage)
        putString("appName", app.appName)
        putString("appVersion", app.appVersion)
        putString("appId", app.appId)
        putString("sdk", app.sdkVersion)
        putString("version", capabilities.version.toString())
        putInt("protocol", capabilities.protocol)
        putInt("flags", capabilities.flags)
        putString("partnerId", capabilities.partnerId)
        putString("deviceType", capabilities.deviceType)
        // Written only when known, so fromBundle's containsKey check restores null rather than
        // false.
        capabilities.authenticated?.let { putBoolean("authenticated", it) }
        capabilities.locked?.let { putBoolean("locked", it) }
        putStringArray("privileges", capabilities.privileges.map { it.name }.toTypedArray())
        putIntArray("schemes", capabilities.schemes.map { it.id }.toIntArray())
        // Names run parallel to the scheme ids; a missing name becomes an empty string, which
        // fromBundle turns back into null.
        putStringArray("schemeNames", capabilities.schemes.map { it.name.orEmpty() }.toTypedArray())
        capabilities.defaultScheme?.let { putInt("defaultScheme", it.id) }
        putStringArray("locales", capabilities.locales.map { it.toLanguageTag() }.toTypedArray())
        // Actions and compatibility are parallel arrays taken from the same map's keys and values,
        // so entry i of each belongs together; keys travel as class names for Class.forName.
        putStringArray("actions", capabilities.compatibilityMap.keys.map { it.name }.toTypedArray())
        putStringArray("compatibility", capabilities.compatibilityMap.values.map { it.name }.toTypedArray())
        // No terminal key is written without a gateway, so decoding yields a null gateway.
        capabilities.gateway?.let { putPersistableBundle("terminal", terminalBundle(it)) }
    }

    fun fromBundle(bundle: PersistableBundle, targetApp: RenbezaTargetApp): Capabilities2 {
        // An absent protocol reads as 0; it is read first because the terminal decoding needs it.
        val protocol = bundle.getInt("protocol")
        val schemeNames = bundle.getStringArray("schemeNames").orEmpty()
        // Scheme ids and names are zipped by index, e.g. ids [3, 7] with names ["a"] give names
        // "a" and null.
        val schemes = bundle.getIntArray("schemes")?.mapIndexed { i, id -> Scheme.of(id, schemeNames.getOrNull(i)?.ifEmpty { null }) }?.toSet().orEmpty()
        val compatibility = bundle.getStringArray("compatibility").orEmpty()
        @Suppress("UNCHECKED_CAST")
        val actions = bundle.getStringArray("actions").orEmpty().mapIndexedNotNull { i, name ->
            val actionClass = try { Class.forName(name) as Class<out Action<*>> } catch (e: ClassNotFoundException) { null }
            // An unknown compatibility name, or a missing index, also drops that action.
            val value = ClientCompatibility.values().find { it.name == compatibility.getOrNull(i) }
            if (actionClass != null && value != null) actionClass to value else null
        }.toMap()
        // The app package falls back to the target app's package; unknown privilege names are
        // dropped, and a default scheme id not among the decoded schemes gives null.
        return Capabilities2(
            client = RemoteApp(bundle.getString("app") ?: targetApp.packageName, bundle.getString("appName"), bundle.getString("appVersion"), bundle.getString("sdk"), bundle.getString("appId")),
            version = SdkVersion.parse(bundle.getString("version")),
            partnerId = bundle.getString("partnerId"),
            protocol = protocol,
            deviceType = bundle.getString("deviceType"),
            authenticated = if (bundle.containsKey("authenticated")) bundle.getBoolean("authenticated") else null,
            locked = if (bundle.containsKey("locked")) bundle.getBoolean("locked") else null,
            gateway = bundle.getPersistableBundle("terminal")?.let { terminal(it, protocol) },
            flags = bundle.getInt("flags"),
            privileges = bundle.getStringArray("privileges").orEmpty().mapNotNull { name -> Privileges.values().find { it.name == name } }.toSet(),
            defaultScheme = if (bundle.containsKey("defaultScheme")) schemes.find { it.id == bundle.getInt("defaultScheme") } else null,
            schemes = schemes,
            locales = bundle.getStringArray("locales").orEmpty().map(Locale::forLanguageTag).toSet(),
            compatibilityMap = actions,
            targetApp = targetApp,
        )
    }

    /**
     * fullyConfigured is true only for a FULL base compatibility; every other value travels as
     * false.
     */
    private fun terminalBundle(terminal: TerminalImpl): PersistableBundle = PersistableBundle().apply {
        putString("configId", terminal.configId)
        putString("partnerId", terminal.partnerId)
        putBoolean("fullyConfigured", terminal.baseCompatibility == ClientCompatibility.FULL)
        putStringArray("currencies", terminal.supportedCurrencies.map { it.currencyCode }.toTypedArray())
        putPersistableBundle("store", storeBundle(terminal.store))
        // Acquirer terminals go under acquirerTerminal0, acquirerTerminal1 and so on, in list
        // order.
        terminal.acquirerTerminals.forEachIndexed { i, it -> putPersistableBundle("acquirerTerminal$i", acquirerTerminalBundle(it)) }
    }

    private fun terminal(bundle: PersistableBundle, protocol: Int): TerminalImpl {
        // Reads indices from 0 up to the first missing one, so a gap ends the list.
        val acquirerTerminals = generateSequence(0) { it + 1 }.map { bundle.getPersistableBundle("acquirerTerminal$it") }
            .takeWhile { it != null }.map { acquirerTerminal(it!!) }.toList()
        // A terminal bundle without a store throws NullPointerException, and an unknown currency
        // code makes Currency.getInstance throw; a decoded terminal is always marked UP_TO_DATE.
        return TerminalImpl(Protocol(protocol, ResponseData.FORMAT), bundle.getString("configId").orEmpty(), bundle.getBoolean("fullyConfigured"), bundle.getString("partnerId"),
            store(bundle.getPersistableBundle("store")!!), bundle.getStringArray("currencies").orEmpty().map(Currency::getInstance), acquirerTerminals,
            shouldBeUpdated = ConfigState.UP_TO_DATE)
    }

    /**
     * The country travels as its alpha-2 code and the time zone as its id.
     */
    fun storeBundle(store: Store): PersistableBundle = PersistableBundle().apply {
        putLong("id", store.id)
        putString("name", store.name)
        putString("partnerId", store.partnerId)
        putString("address", store.address)
        putString("city", store.city)
        putString("zip", store.zip)
        putString("country", store.country.alpha2)
        putString("phone", store.phone)
        putString("businessRegistrationNumber", store.businessRegistrationNumber)
        putString("acquirerStoreId", store.acquirerStoreId)
        putString("timeZone", store.timeZone?.id)
    }

    /**
     * An absent id reads as 0; absent name, address, city, zip, country and acquirer store id
     * become empty strings, while partner id, phone and registration number stay null.
     */
    fun store(bundle: PersistableBundle): StoreImpl = StoreImpl(
        bundle.getLong("id"), bundle.getString("name").orEmpty(), bundle.getString("partnerId"), bundle.getString("address").orEmpty(),
        bundle.getString("city").orEmpty(), bundle.getString("zip").orEmpty(), Country.of(bundle.getString("country").orEmpty()),
        bundle.getString("phone"), bundle.getString("businessRegistrationNumber"), emptySet(), bundle.getString("acquirerStoreId").orEmpty(),
        bundle.getString("timeZone")?.let(TimeZone::getTimeZone),
    )

    private fun acquirerTerminalBundle(terminal: AcquirerTerminal): PersistableBundle = PersistableBundle().apply {
        // Sorted so the parallel arrays, and the decoded map built in that order, come out the
        // same for the same ids.
        val aids = terminal.configuredApplicationIds.values.sorted()
        putString("processor", terminal.processor.name)
        putString("id", terminal.id)
        putString("terminalId", terminal.terminalId)
        putString("acquirerTerminalId", terminal.acquirerTerminalId)
        putString("acquirerStoreId", terminal.acquirerStoreId)
        putBoolean("default", terminal.isDefault)
        putStringArray("aids", aids.map { it.aid.aid }.toTypedArray())
        putStringArray("aidNames", aids.map { it.aid.name }.toTypedArray())
        // A null scheme travels as an empty string and decodes back to null.
        putStringArray("aidSchemes", aids.map { it.aid.scheme.orEmpty() }.toTypedArray())
        putStringArray("aidConfigurability", aids.map { it.configurability.name }.toTypedArray())
    }

    /**
     * aidNames and aidSchemes must be at least as long as aids, as they are indexed directly.
     */
    private fun acquirerTerminal(bundle: PersistableBundle): AcquirerTerminalImpl {
        val names = bundle.getStringArray("aidNames").orEmpty()
        val schemes = bundle.getStringArray("aidSchemes").orEmpty()
        val configurability = bundle.getStringArray("aidConfigurability").orEmpty()
        // An entry whose configurability name is unknown or missing is dropped; the LinkedHashMap
        // keeps the encoded order.
        val aids = bundle.getStringArray("aids").orEmpty().mapIndexedNotNull { i, aid ->
            ClientCompatibility.values().find { it.name == configurability.getOrNull(i) }?.let { AidRecord(aid, names[i], schemes[i].ifEmpty { null }) to it }
        }.toMap(LinkedHashMap())
        // A missing or unknown processor name throws, since valueOf is used rather than a lookup.
        return AcquirerTerminalImpl(PaymentProcessors.valueOf(bundle.getString("processor")!!), bundle.getString("id"), bundle.getString("terminalId"),
            bundle.getString("acquirerTerminalId"), bundle.getString("acquirerStoreId"), bundle.getBoolean("default"), aids)
    }

    /** The Renbeza app as its capabilities describe it. */
    class RemoteApp(override val appPackage: String, appName: String?, appVersion: String?, sdkVersion: String?, override val appId: String? = null) : Descriptor {
        /**
         * Absent fields get defaults: the app name falls back to the package and both versions to
         * "0", e.g. package x.y with no version gives app "x.y/0".
         */
        override val appName: String = appName ?: appPackage
        override val appVersion: String = appVersion ?: "0"
        /**
         * The bundle carries no build number, build time or merchant, so these are fixed.
         */
        override val buildNumber: String get() = "0"
        override val buildTime: Long? get() = null
        override val origin: Tier get() = Tier.REMOTE
        override val merchant: String? get() = null
        override val app: String get() = "$appPackage/$appVersion"
        override val sdkName: String get() = "renbeza"
        override val sdkVersion: String = sdkVersion ?: "0"
        override val sdk: String get() = "$sdkName/$sdkVersion"
        /**
         * Compares against the defaulted version, so a missing version is parsed as "0".
         */
        override fun appVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean = SdkVersion.parse(appVersion).atLeast(major, minor, patch)
        override fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean = SdkVersion.parse(sdkVersion).atLeast(major, minor, patch)
        /**
         * Equal apps share their app string, so hashing on app alone agrees with equals.
         */
        override fun equals(other: Any?): Boolean = other is RemoteApp && other.app == app && other.sdk == sdk
        override fun hashCode(): Int = app.hashCode()
        override fun toString(): String = app

        /**
         * Every output type renders the app string from toString; alternate, index, log level and
         * tag are ignored.
         */
        override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
    }
}

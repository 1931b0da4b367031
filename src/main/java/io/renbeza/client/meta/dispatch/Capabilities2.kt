/*
 * Holds what the remote app reported on connect and answers the Capabilities queries from it.
 * Terminal, store and currency queries read through gateway and fall back to null, empty or 0 when
 * no terminal is configured, while action support and overall compatibility come from
 * compatibilityMap. Readiness is derived once from the fetch time, expiry, quarantine, and the
 * gateway and login flags into a ReadinessInfo. ReadinessInfo orders, compares and describes
 * itself by those flags, and Readiness.describe lists the failing ones.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.textOutput
import io.renbeza.client.ActionClass
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Descriptor
import io.renbeza.client.OutputType
import io.renbeza.client.Privilege
import io.renbeza.client.Readiness
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.meta.impl.TerminalImpl
import io.renbeza.client.transaction.TippingVariant
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The capabilities the Renbeza app reported on connect, as merged by [plus]: what the app
 * ([client], at [version] and [protocol]) supports, and the configured terminal ([gateway]).
 * Each flag bit of [flags] tells that the app reports the matching field.
 */
class Capabilities2(
    val client: Descriptor,
    val version: SdkVersion,
    override val partnerId: String? = null,
    val protocol: Int = 0,
    val deviceType: String? = null,
    override val authenticated: Boolean? = null,
    override val locked: Boolean? = null,
    val gateway: TerminalImpl? = null,
    override val paymentServiceProvider: PaymentServiceProvider? = null,
    val flags: Int = 0,
    override val privileges: Set<Privilege> = emptySet(),
    override val defaultScheme: Scheme? = null,
    val schemes: Set<Scheme> = emptySet(),
    val locales: Set<Locale> = emptySet(),
    val tippingVariants: Set<TippingVariant> = emptySet(),
    val codes: Set<Int> = emptySet(),
    val compatibilityMap: Map<Class<out Action<*>>, ClientCompatibility> = emptyMap(),
    override val targetApp: RenbezaTargetApp = RenbezaTargetApp(client.appPackage),
    val quarantined: Boolean = false,
    val expired: Boolean? = null,
    /** When these capabilities were received. */
    val fetchedAt: Long = System.currentTimeMillis(),
) : Capabilities {

    /** Whether these were received on the current connection. */
    @Volatile
    var isFresh: Boolean = true

    /** Whether the app reports the field of flag [capability]. */
    fun supports(capability: Int): Boolean = (flags and capability) == capability

    /**
     * Both this and protocolVersion return the protocol property unchanged.
     */
    fun protocol(): Int = protocol

    fun protocolVersion(): Int = protocol

    /** The Renbeza app side of these capabilities. */
    val remote: Capabilities2 get() = this

    /**
     * Like remote, these names return this same object.
     */
    val sdkInfo: Capabilities2 get() = this

    val sdkVersion: SdkVersion get() = version

    override val descriptor: Descriptor get() = client

    /**
     * Store, terminal and config id read through gateway and are null when no terminal is
     * configured.
     */
    override val store: Store? get() = gateway?.store

    override val terminal: Terminal? get() = gateway

    override val terminalConfigId: String? get() = gateway?.configId

    /**
     * Always null here; no acquirer is taken from the reported fields.
     */
    override val acquirer: Acquirer? get() = null

    override val supportedActions: Map<ActionClass<*>, ClientCompatibility> get() = compatibilityMap

    override val supportedSchemes: Set<Scheme> get() = schemes

    /**
     * Currencies and application ids fall back to empty when there is no gateway.
     */
    override val supportedCurrencies: Set<Currency> get() = gateway?.supportedCurrencies ?: emptySet()

    override val supportedLocales: Set<Locale> get() = locales

    override val supportedLocalisedTextIds: Set<Int> get() = codes

    override val supportedTippingVariants: Set<TippingVariant> get() = tippingVariants

    override val supportedApplicationIds: Map<String, Aid> get() = gateway?.supportedApplicationIds ?: emptyMap()

    /**
     * 0 when either the gateway or its cancellation policy is missing.
     */
    override val cancellationInterval: Long get() = gateway?.cancellationPolicy?.interval ?: 0L

    /** The lowest compatibility of the supported actions: FULL only when all are, NONE when any is not or none is listed. */
    override val compatibility: ClientCompatibility
        get() = compatibilityMap.values.minOrNull() ?: ClientCompatibility.NONE

    /**
     * Computed on first read only from constructor values, so the cached value never goes stale
     * for this object. With PUBLICATION, concurrent first reads may each compute it, and one
     * result is kept. A null authenticated counts as false, a null locked as unlocked, and a
     * missing gateway as unconfigured with NONE configurability.
     */
    override val readiness: Readiness by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ReadinessInfo(fetchedAt, expired, quarantined, gateway?.configurability ?: ClientCompatibility.NONE, gateway?.ready == true, authenticated == true, locked == true)
    }

    /**
     * Matches by name, so a different Privilege instance with the same name counts as contained.
     */
    override fun contains(privilege: Privilege?): Boolean = privilege != null && privileges.any { it.name == privilege.name }

    /**
     * An action missing from the map is treated as NONE, so it is not contained, the same as one
     * listed with NONE.
     */
    override fun contains(action: ActionClass<*>?): Boolean =
        action != null && (compatibilityMap[action] ?: ClientCompatibility.NONE) != ClientCompatibility.NONE

    /**
     * Returns the first scheme whose id equals schemeId, or null when none does.
     */
    override fun get(schemeId: Int?): Scheme? = schemes.find { it.id == schemeId }

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())

    /**
     * Compares the reported fields; targetApp, quarantined, expired, fetchedAt and isFresh are
     * ignored, so two fetches of the same report are equal.
     */
    override fun equals(other: Any?): Boolean = other is Capabilities2 && (other === this ||
            client == other.client && version == other.version && partnerId == other.partnerId && protocol == other.protocol &&
            deviceType == other.deviceType && authenticated == other.authenticated && locked == other.locked && gateway == other.gateway &&
            paymentServiceProvider == other.paymentServiceProvider && flags == other.flags && privileges == other.privileges &&
            defaultScheme == other.defaultScheme && schemes == other.schemes && locales == other.locales &&
            tippingVariants == other.tippingVariants && codes == other.codes && compatibilityMap == other.compatibilityMap)

    /**
     * Hashes a subset of the fields equals compares, so equal objects always hash alike.
     */
    override fun hashCode(): Int = java.util.Objects.hash(client, version, protocol, gateway, flags, privileges)

    /**
     * Reading readiness here triggers its lazy computation.
     */
    override fun toString(): String = "Capabilities[${client.sdk} $version; protocol: $protocol; ${readiness}; privileges: $privileges]"
}

/**
 * The readiness of capabilities: ready once configured and authenticated, while neither locked nor
 * quarantined.
 */
class ReadinessInfo(
    override val created: Long,
    override val expired: Boolean?,
    override val quarantined: Boolean,
    override val terminal: ClientCompatibility,
    override val configured: Boolean,
    override val authenticated: Boolean,
    override val locked: Boolean,
) : Readiness {

    /**
     * A null expired counts as not expired; every other flag must be in its ready state, so
     * configured and authenticated but locked gives false.
     */
    override val ready: Boolean get() = configured && authenticated && !locked && !quarantined && expired != true

    /**
     * Elapsed time since created, truncated into unit: created 1,500 ms ago, asked in seconds,
     * gives 1.
     */
    override fun age(unit: TimeUnit): Long = unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS)

    /**
     * Orders by ready, then configured, then authenticated, with false before true, then by
     * created, older first.
     */
    override fun compareTo(other: Readiness): Int = compareValuesBy(this, other, Readiness::ready, Readiness::configured, Readiness::authenticated, Readiness::created)

    /**
     * Accepts any Readiness and ignores created and terminal, so readiness objects from different
     * times can be equal.
     */
    override fun equals(other: Any?): Boolean = other is Readiness && ready == other.ready && configured == other.configured &&
            authenticated == other.authenticated && locked == other.locked && quarantined == other.quarantined && expired == other.expired

    /**
     * Hashes exactly the fields equals compares.
     */
    override fun hashCode(): Int = java.util.Objects.hash(ready, configured, authenticated, locked, quarantined, expired)

    override fun toString(): String = describe()

    /**
     * Output is the text of describe; the other parameters are not used.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
}

/** The flags of this readiness, for example "ready" or "!configured, !authenticated". */
fun Readiness.describe(): String = if (ready) "ready" else listOfNotNull(
    "!configured".takeIf { !configured }, "!authenticated".takeIf { !authenticated },
    "locked".takeIf { locked }, "quarantined".takeIf { quarantined }, "expired".takeIf { expired == true },
).joinToString().ifEmpty { "!ready" }

typealias CapabilitiesImpl = Capabilities2

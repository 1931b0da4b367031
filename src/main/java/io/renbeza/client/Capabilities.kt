package io.renbeza.client

import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.meta.RenbezaApi
import io.renbeza.client.transaction.TippingVariant
import java.util.Currency
import java.util.Locale

interface Capabilities : Output {

    val descriptor: Descriptor

    val targetApp: RenbezaTargetApp

    /**
     * Read from targetApp on every access rather than stored.
     */
    val target: RenbezaTarget
        get() = targetApp.target

    val readiness: Readiness

    /**
     * Returns `true` or `false` if authenticated or not, or `null` if unknown, i.e. no info available yet.
     */
    @RenbezaApi val authenticated: Boolean?

    /**
     * Returns `true` if the store is locked, or `false` otherwise or `null` if unknown, i.e. no info available yet.
     */
    @RenbezaApi val locked: Boolean?

    val privileges: Set<Privilege>

    /**
     * Contained if the given privilege is held.
     */
    operator fun contains(privilege: Privilege?): Boolean

    /**
     * Merchant's store information currently active.
     */
    val store: Store?

    /**
     * Currently enforced terminal properties.
     */
    val terminal: Terminal?

    @RenbezaApi val terminalId: String?
        get() = terminal?.id

    @RenbezaApi val terminalConfigId: String?

    val paymentServiceProvider: PaymentServiceProvider?

    val defaultScheme: Scheme?

    @RenbezaApi val acquirer: Acquirer?

    /**
     * Supported actions, each with its client compatibility.
     */
    val supportedActions: Map<ActionClass<*>, ClientCompatibility>

    val supportedSchemes: Set<Scheme>

    /**
     * Supported currencies by ISO 4217.
     */
    val supportedCurrencies: Set<Currency>

    /**
     * Supported special locales for rendering of text resources.
     */
    @RenbezaApi val supportedLocales: Set<Locale>

    /**
     * Supported ids of localised texts.
     */
    val supportedLocalisedTextIds: Set<Int>

    /**
     * Supported tipping variants.
     */
    @RenbezaApi val supportedTippingVariants: Set<TippingVariant>

    /**
     * Supported AIDs, indexed by their application id.
     */
    val supportedApplicationIds: Map<String, Aid>

    /**
     * Timeout for cancellation.
     */
    @RenbezaApi val cancellationInterval: Long

    @RenbezaApi val partnerId: String?

    /**
     * Returns the client compatibility check result.
     */
    val compatibility: ClientCompatibility

    /**
     * Returns `true` if the given action can be used.
     */
    operator fun contains(action: ActionClass<*>?): Boolean

    /**
     * Returns the supported [Aid] for the given application id, or `null` if there is none
     * or no terminal is known.
     */
    operator fun get(aid: String?): Aid? = terminal?.supportedOrNull(aid)

    /**
     * Returns the fallback when the id is null or unsupported, or when no terminal is known.
     */
    operator fun get(aid: String?, fallback: Aid): Aid = get(aid) ?: fallback

    /**
     * Returns the supported [Scheme] for the given scheme id, or `null` if there is none.
     */
    operator fun get(schemeId: Int?): Scheme?

    operator fun get(schemeId: Int?, fallback: Scheme): Scheme = get(schemeId) ?: fallback

    /**
     * Returns null when there is nothing to output for the given type.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}

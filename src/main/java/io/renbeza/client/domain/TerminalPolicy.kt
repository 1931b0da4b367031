package io.renbeza.client.domain

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility

/**
 * A terminal policy agreement describes the compatibility surface between client and terminal.
 *
 * @see TerminalUtil
 */
public interface TerminalPolicy : Policy {

    /** Compatibility status, the same as [configurability]. */
    public val compatibility: ClientCompatibility
        get() = configurability

    /** Determines if there is any supportable actions at all. */
    public val supportability: ClientCompatibility?

    /** Determines if this terminal can be configured. */
    public val configurability: ClientCompatibility

    /** The supported application identifiers of this terminal. */
    public val supportedApplicationIds: Map<String, Aid>

    /**
     * Determines which application identifier is supported for the given card [aid]. Use
     * [supportedOrNull] if this might lead to an absent result.
     *
     * @see supportedOrNull
     */
    public fun supported(aid: String?): Aid

    /**
     * Determines which application identifier is supported for the given card [aid].
     *
     * @return null if no such identifier exists.
     *
     * @see supported
     */
    public fun supportedOrNull(aid: String?): Aid?

    /**
     * Determines which application identifier is supported for the given card [aid], or else fall
     * back to [fallback] if no such identifier exists.
     *
     * @see supportedOrNull
     */
    public fun supported(aid: String?, fallback: Aid): Aid {
        // The fallback is used whenever supportedOrNull returns null, including for a null aid.
        // Absent identifiers therefore never reach supported(aid), so this overload avoids
        // whatever that variant does for an absent result. The fallback is returned as given and
        // is not checked against supportedApplicationIds.
        return supportedOrNull(aid) ?: fallback
    }

    /** The configured application identifiers of this terminal. */
    public val configuredApplicationIds: Map<String, AcquirerAid>

    /**
     * Determines which application identifier is configured for the given card [aid]. Use
     * [configuredOrNull] if this might lead to an absent result.
     *
     * @see configuredOrNull
     *
     * @see configuredApplicationIds
     */
    public fun configured(aid: String?): AcquirerAid

    /**
     * Determines which application identifier is configured for the given card [aid], or null if
     * no such identifier exists.
     *
     * @see configured
     *
     * @see configuredApplicationIds
     */
    public fun configuredOrNull(aid: String?): AcquirerAid?

    /**
     * Determines which application identifier is configured for the given card [aid], or else
     * fall back to [fallback] if no such identifier exists.
     *
     * @see configured
     *
     * @see configuredOrNull
     */
    public fun configured(aid: String?, fallback: AcquirerAid): AcquirerAid {
        // The fallback is used whenever configuredOrNull returns null, including for a null aid.
        // This overload never goes through configured(aid), so an unconfigured identifier yields
        // the fallback instead of that variant's handling of an absent result.
        return configuredOrNull(aid) ?: fallback
    }

    /** Compatibility with the given [action], or null if unknown. */
    public fun supportedAction(action: Action<*>): ClientCompatibility?

    /** The surcharge policy. */
    public val surchargePolicy: SurchargePolicy

    /** The refund policy. */
    public val refundPolicy: RefundPolicy

    /** The loyalty policy. */
    public val loyaltyPolicy: LoyaltyPolicy

    /** The dynamic currency conversion policy. */
    public val dccPolicy: DccPolicy

    /** The cancellation policy. */
    public val cancellationPolicy: CancellationPolicy
}

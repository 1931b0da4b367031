package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

import java.util.Currency

/**
 * A terminal resource.
 *
 * @see TerminalPolicy
 */
public interface Terminal: TerminalPolicy, Output, Iterable<AcquirerTerminal> {

    /**
     * Defaults to true, so a terminal and its acquirer terminals can be treated as an unchanging
     * snapshot.
     */
    public override fun immutable(): Boolean = true

    /** Returns an iterator over the [AcquirerTerminal] collection. */
    public override fun iterator(): Iterator<AcquirerTerminal>

    /** The unique terminal identifier, or null if unknown. */
    public val id: String?

    /** The external partner-id that resource is identified by. */
    public val partnerId: String?

    /** The timestamp of when the terminal was created. */
    public val created: Long?

    /** The timestamp of when the terminal was updated. */
    public val changed: Long?

    /** The store that the terminal is associated with. */
    public val store: Store

    /** The acquirer terminals of this terminal. */
    public val acquirerTerminals: Set<AcquirerTerminal>

    /** The supported currencies. */
    public val supportedCurrencies: Set<Currency>

    /** The configuration identifier of this terminal. */
    public val configId: String

    /** Determines if the terminal is ready for operation. */
    public val ready: Boolean

    /** Acquirer terminal for the given payment processor, or null if non-supported. */
    public fun acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal?

    /** Acquirer terminal for the given application identifier, or null if non-supported. */
    public fun acquirerTerminal(aid: String?): AcquirerTerminal?

    /**
     * Returns a map of configured application identifiers for the given [processor], or null if
     * none.
     */
    public fun configuredApplicationIds(processor: PaymentProcessor?): Map<String, AcquirerAid>?

    /**
     * Returns a map of supported application identifiers for the given acquirer [processor], or
     * null if none.
     */
    public fun supportedApplicationIds(processor: PaymentProcessor?): Map<String, Aid>?

    /** Returns the configured surcharge policy for the given [processor]. */
    public fun surchargePolicy(processor: PaymentProcessor?): SurchargePolicy?

    /** Returns the configured refund policy for the given [processor]. */
    public fun refundPolicy(processor: PaymentProcessor?): RefundPolicy?

    /** Returns the configured loyalty policy for the given [processor]. */
    public fun loyaltyPolicy(processor: PaymentProcessor?): LoyaltyPolicy?

    /** Returns the configured dynamic currency conversion policy for the given [processor]. */
    public fun dccPolicy(processor: PaymentProcessor?): DccPolicy?

    /** Returns the configured cancellation policy for the given [processor]. */
    public fun cancellationPolicy(processor: PaymentProcessor?): CancellationPolicy?

    /** The preferred payment processor of this terminal, if any. */
    public override val processor: PaymentProcessor?

    public override val surchargePolicy: SurchargePolicy

    /**
     * Non-null here, unlike refundPolicy(processor), which returns null when no policy is
     * configured for that processor.
     */
    public override val refundPolicy: RefundPolicy

    /**
     * Non-null here, unlike loyaltyPolicy(processor), which may return null for a given processor.
     */
    public override val loyaltyPolicy: LoyaltyPolicy

    /**
     * Non-null here, unlike dccPolicy(processor), which may return null for a given processor.
     */
    public override val dccPolicy: DccPolicy

    /**
     * Non-null here, unlike cancellationPolicy(processor), which may return null for a given
     * processor.
     */
    public override val cancellationPolicy: CancellationPolicy

    /**
     * Redeclared without a body, so each terminal implementation supplies its own rendering.
     */
    override fun <T : Any?> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T?

    override fun hashCode(): Int

    /**
     * Any's implementation already satisfies this declaration. Implementations needing value
     * equality must override it together with hashCode.
     */
    override fun equals(other: Any?): Boolean

    override fun toString(): String
}

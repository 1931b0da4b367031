/*
 * Describes one acquirer terminal: its processor, ids, policies and the application ids configured
 * on it. Each default policy is built from the processor alone, with no compatibility and marked
 * not derived. The constructor's aid map becomes configuredApplicationIds, with one
 * AcquirerAidImpl per entry whose priority is the entry's position. supportedApplicationIds keeps
 * those with FULL configurability, and the lookups search these maps in order with Aid.contains.
 * Equality uses only processor and terminalId.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.Action
import io.renbeza.client.textOutput
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.meta.dispatch.ClientFailure
import java.util.Objects

/**
 * An acquirer terminal of a [TerminalImpl] as the Renbeza app describes it: its processor, ids and
 * policies, and the application ids configured on it, each with its configurability.
 */
class AcquirerTerminalImpl(
    override val processor: PaymentProcessor,
    override val id: String?,
    override val terminalId: String?,
    override val acquirerTerminalId: String?,
    override val acquirerStoreId: String?,
    override val isDefault: Boolean,
    aids: Map<out Aid, ClientCompatibility>,
    override val surchargePolicy: SurchargePolicy = SurchargeConfig(processor, null as ClientCompatibility?, null, false),
    override val refundPolicy: RefundPolicy = RefundPolicyImpl(processor, null, false),
    override val loyaltyPolicy: LoyaltyPolicy = LoyaltyPolicyImpl(processor, null, false),
    override val dccPolicy: DccPolicy = DccPolicyImpl(processor, null as ClientCompatibility?, false),
    override val cancellationPolicy: CancellationPolicy = CancellationPolicyImpl(processor, derived = false),
) : AcquirerTerminal {

    override val derived: Boolean get() = false

    /**
     * Priority is the entry's position in the given map's iteration, so that order sets the
     * priorities. When two entries share an aid string, the later one wins but keeps its own
     * priority.
     */
    override val configuredApplicationIds: Map<String, AcquirerAid> =
        aids.entries.mapIndexed { priority, (aid, configurability) -> aid.aid to AcquirerAidImpl(this, aid, priority, configurability) }.toMap()

    /**
     * Only aids with FULL configurability are supported.
     */
    override val supportedApplicationIds: Map<String, Aid> =
        configuredApplicationIds.filterValues { it.configurability == ClientCompatibility.FULL }.mapValues { it.value.aid }

    /**
     * Gives the highest configurability among the aids, by ClientCompatibility's ordering, or NONE
     * when there are none.
     */
    override val configurability: ClientCompatibility
        get() = configuredApplicationIds.values.maxOfOrNull { it.configurability } ?: ClientCompatibility.NONE

    override val supportability: ClientCompatibility? get() = configurability

    /**
     * Throws a failure with codes 320 and 1016 whose message lists the supported aid keys.
     */
    override fun supported(aid: String?): Aid = supportedOrNull(aid)
        ?: throw ClientFailure(code = 320, detailedCode = 1016, message = "!supported: $aid != ${supportedApplicationIds.keys}").asFailureException()

    /**
     * Gives the first aid, in map order, whose contains accepts [aid].
     */
    override fun supportedOrNull(aid: String?): Aid? = supportedApplicationIds.values.firstOrNull { it.contains(aid) }

    override fun configured(aid: String?): AcquirerAid = configuredOrNull(aid)
        ?: throw ClientFailure(code = 320, detailedCode = 1016, message = "!configured: $aid != ${configuredApplicationIds.keys}").asFailureException()

    /**
     * Works like supportedOrNull, but searches every configured aid, whatever its configurability.
     */
    override fun configuredOrNull(aid: String?): AcquirerAid? = configuredApplicationIds.values.firstOrNull { it.aid.contains(aid) }

    /**
     * No action gets a compatibility here.
     */
    override fun supportedAction(action: Action<*>): ClientCompatibility? = null

    /**
     * Iterates supported aids only, not all configured ones.
     */
    override fun iterator(): Iterator<Aid> = supportedApplicationIds.values.iterator()

    /**
     * Any AcquirerTerminal with the same processor and terminalId is equal, whatever its ids,
     * policies and aids. hashCode uses the same two values.
     */
    override fun equals(other: Any?): Boolean = other is AcquirerTerminal && other.processor == processor && other.terminalId == terminalId

    override fun hashCode(): Int = Objects.hash(processor, terminalId)

    override fun toString(): String = "AcquirerTerminal[$processor: $terminalId; ${configuredApplicationIds.keys}]"

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
}

/** An application id configured on an [AcquirerTerminalImpl]; a lower [priority] comes first. */
class AcquirerAidImpl(
    override val acquirerTerminal: AcquirerTerminal,
    override val aid: Aid,
    override val priority: Int,
    override val configurability: ClientCompatibility,
) : AcquirerAid {

    /**
     * Orders by priority first, then by aid string.
     */
    override fun compareTo(other: AcquirerAid): Int = compareValuesBy(this, other, { it.priority }, { it.aid.aid })

    /**
     * Keeps terminal, priority and configurability on the extended aid. Gives null when the aid
     * does not extend to [aid].
     */
    override fun extended(aid: String?): AcquirerAid? = this.aid.extended(aid)?.let { AcquirerAidImpl(acquirerTerminal, it, priority, configurability) }

    /**
     * The terminal is left out, so equal aids on different terminals compare equal.
     */
    override fun equals(other: Any?): Boolean = other is AcquirerAid && other.aid == aid && other.priority == priority

    override fun hashCode(): Int = Objects.hash(aid, priority)

    override fun toString(): String = "AcquirerAid[$aid#$priority: $configurability]"

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())
}

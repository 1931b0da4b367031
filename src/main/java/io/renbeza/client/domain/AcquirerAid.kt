package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 * A configuration of an **EMV** application (**AID**) for an acquirer terminal.
 */
interface AcquirerAid : Output, Comparable<AcquirerAid> {

    /**
     * The terminal that this **AID** is configured for.
     */
    val acquirerTerminal: AcquirerTerminal

    /**
     * The **AID** that is configured.
     */
    val aid: Aid

    /**
     * The priority of this **AID** configuration.
     */
    val priority: Int

    /**
     * The configurability of this **AID** with this SDK.
     */
    val configurability: ClientCompatibility

    /**
     * Same as [configurability].
     */
    val compatibility: ClientCompatibility
        get() = configurability

    /**
     * Always `true`, as an **AID** configuration is immutable.
     */
    override fun immutable(): Boolean {
        // Every implementation reports immutable unless it overrides this, so callers may keep and
        // share instances without copying.
        return true
    }

    /**
     * Redeclared without a body so each implementation must define its own ordering. Keep it
     * consistent with equals below.
     */
    override fun compareTo(other: AcquirerAid): Int

    /**
     * Abstract again, so implementations cannot fall back to identity equality from Any.
     */
    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int

    /**
     * Similar to [Aid.extended], creates an **AID** configuration from this one, but for any other compatible [aid] given.
     *
     * @param aid the aid to derive from.
     * @return the configured aid.
     */
    fun extended(aid: Aid?): AcquirerAid? {
        // A null Aid becomes a null string, so both overloads share the null handling of the
        // String variant.
        return extended(aid?.aid)
    }

    /**
     * Similar to [Aid.extended], creates an **AID** configuration from this one, but for any other compatible [aid] given.
     *
     * @param aid the aid to derive from.
     * @return the configured aid.
     */
    fun extended(aid: String?): AcquirerAid?

    /**
     * Encodes this object as a property, serialization, or string.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
    override fun toString(): String
}

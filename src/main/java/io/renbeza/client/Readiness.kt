package io.renbeza.client

import java.util.concurrent.TimeUnit

/**
 * Readiness is Comparable, so snapshots can be ordered. equals, hashCode and toString are
 * redeclared, so every implementation must define them.
 */
interface Readiness : Output, Comparable<Readiness> {

    /** When this readiness was created. */
    val created: Long

    /**
     * The age of this info.
     */
    fun age(unit: TimeUnit = TimeUnit.MINUTES): Long

    /** Whether this readiness has expired, or null. */
    val expired: Boolean?

    /** True if the client is quarantined. */
    val quarantined: Boolean

    /** The client compatibility. */
    val terminal: ClientCompatibility

    /** True if the client is configured. */
    val configured: Boolean

    /** True if the client is authenticated. */
    val authenticated: Boolean

    /** True if the client is locked. */
    val locked: Boolean

    /** True if the client is ready. */
    val ready: Boolean

    override fun compareTo(other: Readiness): Int

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    override fun toString(): String

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}

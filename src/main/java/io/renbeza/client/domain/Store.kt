package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

import java.util.TimeZone

/**
 * A store resource.
 *
 *
 * Stores are read-only from a client perspective.
 *
 * @see Terminal
 */
public interface Store : Output, Comparable<Store>, Iterable<AcquirerStore> {

    /**
     * Defaults to true because stores are read-only from a client perspective, so callers may
     * treat a store as unchanging.
     */
    public override fun immutable(): Boolean = true

    /** The unique store identifier. */
    public val id: Long

    /** The name of the store. */
    public val name: String

    /** The external partner-id that resource is identified by. */
    public val partnerId: String?

    /** The address of the store. */
    public val address: String

    /** The city of the store. */
    public val city: String

    /** The zip of the store. */
    public val zip: String

    /** The country of the store. */
    public val country: Country

    /** The phone of the store. */
    public val phone: String?

    /** The business registration number of the store. */
    public val businessRegistrationNumber: String?

    /** Associated acquirer stores of this store. */
    public val acquirerStores: Set<AcquirerStore>

    /** The acquirer store identifier. */
    public val acquirerStoreId: String

    /** The [TimeZone] of this store, or null if unknown. */
    public val timeZone: TimeZone?

    /** Compares this store to [other]. */
    public override fun compareTo(other: Store): Int

    /**
     * Redeclared without a body, so each store implementation supplies its own rendering for every
     * requested output type.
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
     * Declaring this in an interface does not force an override, since the implementation from Any
     * already satisfies it. Implementations needing value equality must override it together with
     * hashCode.
     */
    override fun equals(other: Any?): Boolean

    override fun toString(): String
}

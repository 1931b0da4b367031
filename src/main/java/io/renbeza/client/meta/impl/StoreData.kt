package io.renbeza.client.meta.impl

import io.renbeza.client.OutputType
import io.renbeza.client.textOutput
import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import java.util.TimeZone

/**
 * A [Store] as the Renbeza app describes it, with all of its data; a configure request can answer
 * with it directly, while any other Store has to be looked up by a reference first.
 */
interface StoreData : Store

/** A store with the data the Renbeza app gave for it. */
class StoreImpl(
    override val id: Long,
    override val name: String,
    override val partnerId: String?,
    override val address: String,
    override val city: String,
    override val zip: String,
    override val country: Country,
    override val phone: String?,
    override val businessRegistrationNumber: String?,
    override val acquirerStores: Set<AcquirerStore>,
    override val acquirerStoreId: String,
    override val timeZone: TimeZone?,
) : StoreData {

    override fun iterator(): Iterator<AcquirerStore> = acquirerStores.iterator()

    override fun compareTo(other: Store): Int = compareValuesBy(this, other, Store::name, Store::id)

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())

    override fun equals(other: Any?): Boolean = other is Store && other.id == id && other.acquirerStoreId == acquirerStoreId

    override fun hashCode(): Int = java.util.Objects.hash(id, acquirerStoreId)

    override fun toString(): String = "Store[$id: $name, $city, ${country.alpha2}; $acquirerStoreId]"
}

/** An acquirer store of a [StoreImpl]. */
class AcquirerStoreImpl(override val id: Long, override val acquirerStoreId: String, override val processor: PaymentProcessor?) : AcquirerStore {
    override fun toString(): String = "AcquirerStore[$id: $acquirerStoreId; $processor]"
}

package io.renbeza.client.domain

/**
 * The acquiring store as part of the merchant hierarchy.
 */
interface AcquirerStore {

    /**
     * A renbeza internal id.
     */
    val id: Long

    /**
     * The id you need to use for the transaction requests for this store.
     */
    val acquirerStoreId: String

    /**
     * The payment processor of this store, if any.
     */
    val processor: PaymentProcessor?
}

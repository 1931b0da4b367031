package io.renbeza.client.config

/**
 * The kinds of value a [StoreReference] refers to a store by.
 */
enum class StoreReferenceType {
    /** A [io.renbeza.client.domain.Store] itself. */
    STORE,
    /** The store id, a Long. */
    STORE_ID,
    /** The acquirer store id, a String. */
    ACQUIRER_STORE_ID,
    /** The partner store id, a String. */
    PARTNER_ID,
}

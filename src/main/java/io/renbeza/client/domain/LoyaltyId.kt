package io.renbeza.client.domain

/**
 * Represents an ID related to a loyalty program.
 */
@Deprecated(message = "...")
interface LoyaltyId

package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Contains the loyalty policy details.
 */
interface LoyaltyPolicy : SupportedPolicy {

    /**
     * Nullable, as in SupportedPolicy.
     */
    override val supported: ClientCompatibility?

}

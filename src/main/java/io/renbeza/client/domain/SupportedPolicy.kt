package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * A supported policy declares regular support for a policy.
 */
public interface SupportedPolicy: Policy {

    /**
     * Regular policy support.
     *
     * @return null if the policy support is unknown.
     */
    public val supported: ClientCompatibility?
}

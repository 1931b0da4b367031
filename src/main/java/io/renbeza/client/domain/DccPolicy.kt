/*
 * A SupportedPolicy for DCC whose client compatibility may be absent.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * DCC handling policy.
 */
interface DccPolicy : SupportedPolicy {
    override val supported: ClientCompatibility?
}

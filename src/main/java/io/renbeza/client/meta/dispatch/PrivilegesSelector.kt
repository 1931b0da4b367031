/*
 * Function object that reads the privilege set from a capability snapshot.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privilege

internal object PrivilegesSelector : (Capabilities2) -> Set<Privilege> {
    override fun invoke(capabilities: Capabilities2): Set<Privilege> {
        return capabilities.privileges
    }
}

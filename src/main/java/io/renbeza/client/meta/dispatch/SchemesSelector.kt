/*
 * Function object that reads the payment scheme set from a capability snapshot.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.domain.Scheme

internal object SchemesSelector : (Capabilities2) -> Set<Scheme> {
    override fun invoke(capabilities: Capabilities2): Set<Scheme> {
        return capabilities.schemes
    }
}

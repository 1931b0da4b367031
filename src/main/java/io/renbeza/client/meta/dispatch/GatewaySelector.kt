/*
 * Function object that reads the nullable gateway from a capability snapshot.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.impl.TerminalImpl

internal object GatewaySelector : (Capabilities2) -> TerminalImpl? {
    override fun invoke(capabilities: Capabilities2): TerminalImpl? {
        return capabilities.gateway
    }
}

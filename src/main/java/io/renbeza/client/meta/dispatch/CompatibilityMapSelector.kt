/*
 * Function object that reads the action-to-compatibility map from a capability snapshot for
 * merging.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility

internal object CompatibilityMapSelector : (Capabilities2) -> Map<Class<out Action<*>>, ClientCompatibility> {
    override fun invoke(capabilities: Capabilities2): Map<Class<out Action<*>>, ClientCompatibility> {
        return capabilities.compatibilityMap
    }
}

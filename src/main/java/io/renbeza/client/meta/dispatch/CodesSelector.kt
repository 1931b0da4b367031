/*
 * Function object that reads the codes set for merging.
 */
package io.renbeza.client.meta.dispatch

internal object CodesSelector : (Capabilities2) -> Set<Int> {
    override fun invoke(capabilities: Capabilities2): Set<Int> {
        return capabilities.codes
    }
}

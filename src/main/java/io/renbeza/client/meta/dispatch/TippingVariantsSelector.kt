/*
 * Function object that reads the set of tipping variants from a capability snapshot for merging.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.transaction.TippingVariant

internal object TippingVariantsSelector : (Capabilities2) -> Set<TippingVariant> {
    override fun invoke(capabilities: Capabilities2): Set<TippingVariant> {
        return capabilities.tippingVariants
    }
}

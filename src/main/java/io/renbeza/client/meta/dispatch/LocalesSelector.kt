/*
 * Function object that reads the locale set for merging.
 */
package io.renbeza.client.meta.dispatch

import java.util.Locale

internal object LocalesSelector : (Capabilities2) -> Set<Locale> {
    override fun invoke(capabilities: Capabilities2): Set<Locale> {
        return capabilities.locales
    }
}

/*
 * Returns the first store whose name contains storeName, ignoring case. The request is never read,
 * so list order alone decides which match wins.
 */
package io.renbeza.client.samples

import io.renbeza.client.Request
import io.renbeza.client.domain.Store

internal class ConfigureRenbezaOutcomeStore(private val storeName: String) : suspend (Request, List<Store>) -> Store? {

    override suspend fun invoke(request: Request, items: List<Store>): Store? {
        for (item in items) {
            if (item.name.contains(storeName, ignoreCase = true)) {
                return item
            }
        }
        // Reached when the list is empty or no name matches.
        return null
    }
}

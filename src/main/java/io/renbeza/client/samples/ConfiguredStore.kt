package io.renbeza.client.samples

import io.renbeza.client.Request
import io.renbeza.client.domain.Store

/**
 * This sample selects the first store whose name contains a string, ignoring case.
 */
internal class ConfiguredStore(private val storeName: String) : suspend (Request, List<Store>) -> Store? {

    /**
     * When several names match, list order decides the winner. An empty list yields null.
     */
    override suspend fun invoke(request: Request, items: List<Store>): Store? {
        for (item in items) {
            if (item.name.contains(storeName, ignoreCase = true)) {
                return item
            }
        }
        return null
    }

}

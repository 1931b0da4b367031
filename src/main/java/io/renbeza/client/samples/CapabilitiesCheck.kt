/*
 * Adapts the capabilities sample to the shared (Client, Long, Any?) signature, ignoring the
 * argument and returning that sample's result.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client

private object CapabilitiesCheck : (Client, Long, Any?) -> Boolean? {

    override fun invoke(client: Client, requestId: Long, argument: Any?): Boolean? {
        return GetConfigSamples.getCapabilitiesSample(client, requestId)
    }

}

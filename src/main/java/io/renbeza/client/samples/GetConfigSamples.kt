package io.renbeza.client.samples

import androidx.annotation.AnyThread
import io.renbeza.client.Client
import io.renbeza.client.config.GetCapabilities
import kotlin.jvm.JvmStatic

/**
 * Samples of the configuration queries. Each returns the Boolean of its call and reports the
 * outcome later through the log of the client.
 */
object GetConfigSamples {

    /**
     * This is identical to calling [GetCapabilities.call], with the outcome reported to the log of
     * the client.
     */
    @JvmStatic
    @JvmOverloads
    @AnyThread
    fun getCapabilitiesSample(client: Client, requestCode: Long? = null): Boolean {
        val log = client.log
        return GetCapabilities.call(client.configManager, requestCode) { capabilities, failure ->
            when {
                failure != null -> log(failure.asFailureException(), "Could not get capabilities: %s", failure)
                capabilities == null -> log("No capabilities")
                else -> log("Got capabilities: %s -> readiness: %s, terminal: %s", capabilities, capabilities.readiness, capabilities.terminal ?: "none")
            }
        }
    }

}

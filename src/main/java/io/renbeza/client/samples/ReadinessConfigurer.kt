/*
 * Wraps a readiness callback. When a store configuration is supplied, it first runs the configure
 * call without blocking; on completion it reports the readiness taken from the client manager's
 * capabilities, falling back to the readiness first received. Without a store it passes the
 * readiness straight to onReady.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientManager
import io.renbeza.client.Failure
import io.renbeza.client.Readiness
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.domain.Store

private class ReadinessConfigurer(
        private val store: ConfigureRenbezaOnStore?,
        private val configManager: ConfigManager,
        private val timeout: Long?,
        private val onReady: (Readiness) -> Unit,
        private val clientManager: ClientManager
        ) : (Readiness) -> Any? {
        override fun invoke(readiness: Readiness): Any? {
            // Returns whatever the configure call returns, or Unit from onReady when store is
            // null.
            return if (store != null) {
                // third parameter is left at its default
                ConfigureRenbeza.Caller.call(configManager, store, process = Action.Caller.Process.NON_BLOCKING_WITH_PROCESS, timeout = timeout) { result: Store?, failure: Failure? ->
                    reportReadiness(onReady, clientManager, readiness, result, failure)
                }
            } else onReady(readiness)
        }

        companion object {

            private fun reportReadiness(
                    onReady: (Readiness) -> Unit,
                    manager: ClientManager,
                    initialReadiness: Readiness,
                    result: Store?,
                    failure: Failure?
            ) {
                // Example: with capabilities present, their readiness is reported regardless of
                // the store result or failure; with null capabilities, the initial readiness is
                // reported.
                val finalReadiness = manager.capabilities?.let {
                    it.readiness
                } ?: initialReadiness
                run { onReady(finalReadiness) }
            }
        }
}

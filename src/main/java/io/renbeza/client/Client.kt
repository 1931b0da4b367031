package io.renbeza.client

import io.renbeza.client.config.ConfigManager
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.transaction.TransactionManager

/**
 * A client of the Renbeza app, created from [ClientOptions] by [Renbeza]; its three managers
 * connect, configure and transact.
 */
interface Client {

    val clientOptions: ClientOptions

    val clientManager: ClientManager

    val configManager: ConfigManager

    val transactionManager: TransactionManager

    val log: DelegatingLogger

    /** The capabilities of the last connect, or null when not connected yet. */
    val capabilities: Capabilities?
        get() = clientManager.capabilities

}

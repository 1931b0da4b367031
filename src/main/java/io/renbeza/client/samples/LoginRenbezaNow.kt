/*
 * Answers a login prompt by returning the held credentials when the state asks for them. For any
 * other state it aborts the request and returns whatever the config manager's clobber gives back.
 * The key argument is never read.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials

/**
 * Supplies the credentials when they are asked for, otherwise aborts the login.
 */
internal class LoginRenbezaNow(private val credentials: RenbezaCredentials,
                               private val logger: Logger,
                               private val client: Client) : suspend (Request, LoginRenbeza.State, RenbezaKey) -> RenbezaCredentials? {

    override suspend fun invoke(request: Request, state: LoginRenbeza.State, key: RenbezaKey): RenbezaCredentials? {
        val outcome: RenbezaCredentials?

        when (state) {
            LoginRenbeza.State.ENTER_CREDENTIALS -> outcome = credentials
            else -> {
                val aborted = request.abort(42, "invalid credentials")
                logger("Aborted login: %s", aborted)
                // The abort result is only logged. For these states the value returned comes from
                // clobber, so it may differ from the held credentials.
                outcome = client.configManager.clobber(credentials)
            }
        }

        return outcome
    }
}

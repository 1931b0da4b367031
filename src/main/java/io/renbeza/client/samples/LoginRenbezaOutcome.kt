/*
 * Decides what a login prompt receives. When the state asks for credentials, it returns the held
 * credentials. Otherwise it aborts the request, logs the result of that abort, and then returns
 * whatever the config manager's clobber returns. The request and key are never read in the
 * credentials branch.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials

internal class LoginRenbezaOutcome(private val credentials: RenbezaCredentials,
                                   private val logger: Logger,
                                   private val client: Client) : suspend (Request, LoginRenbeza.State, RenbezaKey) -> RenbezaCredentials? {

    /**
     * Returns the credentials for [LoginRenbeza.State.ENTER_CREDENTIALS].
     * For any other state, the request is aborted and the configuration
     * of the credentials is clobbered.
     */
    override suspend fun invoke(request: Request, state: LoginRenbeza.State, key: RenbezaKey): RenbezaCredentials? {
        // Declared without a value. Each branch of the when assigns it exactly once, and Kotlin
        // checks this before the return.
        val outcome: RenbezaCredentials?

        when (state) {
            LoginRenbeza.State.ENTER_CREDENTIALS -> outcome = credentials
            else -> {
                val aborted = request.abort(42, "invalid credentials")
                logger("Aborted login: %s", aborted)

                // Runs only after the abort has been made and logged. Its result, which may be
                // null, becomes the outcome.
                outcome = client.configManager.clobber(credentials)
            }
        }

        return outcome
    }
}

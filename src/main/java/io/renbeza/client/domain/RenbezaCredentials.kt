package io.renbeza.client.domain

/**
 * Credentials to log in to the Renbeza app, with an optional token that unlocks a locked store.
 */
abstract class RenbezaCredentials(val unlockToken: CharArray?) {

    /** These credentials with the given unlock token. */
    abstract fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials

}

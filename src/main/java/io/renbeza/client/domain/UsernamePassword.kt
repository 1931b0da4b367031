package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/**
 * Credentials holding a username and a password wrapper; the unlock token is passed on to the base
 * class.
 */
class UsernamePassword @JvmOverloads internal constructor(
    val username: CharArray,
    val password: RenbezaPassword,
    unlockToken: CharArray? = null,
) : RenbezaCredentials(unlockToken) {

    override fun equals(other: Any?): Boolean {
        if (other !is UsernamePassword) {
            return false
        }
        if (other === this) {
            return true
        }
        // Arrays are compared by content, not by reference. Two null unlock tokens count as equal.
        return username contentEquals other.username && password == other.password && unlockToken contentEquals other.unlockToken
    }

    override fun hashCode(): Int {
        // Only the username is hashed. This agrees with equals, because equal instances always
        // have equal usernames.
        return username.contentHashCode()
    }

    override fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials {
        // A null token never clears an existing token: it returns this instance, as does a token
        // with the same content. Any other token gives a copy.
        return if (unlockToken == null || (this.unlockToken contentEquals unlockToken)) this else copyWithUnlockToken(unlockToken)
    }

    companion object Factory {

        /**
         * Use this for a password or PIN to be encrypted with the given Renbeza key.
         *
         * @param username The username.
         * @param password The password or PIN.
         * @param key The Renbeza key used to encrypt the given password or PIN.
         * @param unlockToken The optional unlock token.
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            username: CharArray,
            password: CharArray,
            key: RenbezaKey,
            unlockToken: CharArray? = null,
        ): UsernamePassword {
            // The password is encrypted here, before construction, and the key is kept with the
            // result.
            return UsernamePassword(username, EncryptedPassword(key.encrypt(password), key), unlockToken)
        }

        /**
         * Use this for a password or PIN that is not encrypted yet.
         *
         * @param username The username.
         * @param password The password or PIN.
         * @param clobber State whether the password or PIN may be overwritten with zeroes.
         * @param unlockToken The optional unlock token.
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            username: CharArray,
            password: CharArray,
            clobber: Boolean = true,
            unlockToken: CharArray? = null,
        ): UsernamePassword {
            // Encryption is deferred. clobber states whether the password array may later be
            // overwritten with zeroes.
            return UsernamePassword(username, LateEncryptedPassword(password, clobber), unlockToken)
        }

        /**
         * Use this for an encrypted password, given the name of the key used to encrypt it.
         *
         * @param username The username.
         * @param encryptedPassword The encrypted password or PIN.
         * @param name The name of the key.
         * @param clobber State whether the encrypted password or PIN may be overwritten with zeroes.
         * @param unlockToken The optional unlock token.
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            username: CharArray,
            encryptedPassword: ByteArray,
            name: String,
            clobber: Boolean = true,
            unlockToken: CharArray? = null,
        ): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(encryptedPassword, name, clobber), unlockToken)
        }

        /**
         * Use this to specify an encrypted password.
         *
         * The <code>key</code> is the key that was used to encrypt the given password or PIN.
         *
         * @param username The username.
         * @param encryptedPassword The encrypted password or PIN.
         * @param key The Renbeza key that was used to encrypt the given password or PIN.
         * @param clobber State whether the encrypted password or PIN may be overwritten with zeroes.
         * @param unlockToken The optional unlock token.
         */
        @JvmStatic
        @JvmOverloads
        fun of(
            username: CharArray,
            encryptedPassword: ByteArray,
            key: RenbezaKey,
            clobber: Boolean = true,
            unlockToken: CharArray? = null,
        ): UsernamePassword {
            return UsernamePassword(username, EncryptedPassword(encryptedPassword, key, clobber), unlockToken)
        }

        /** Copies the credentials with a copy of the password and the given unlock token. */
        internal fun UsernamePassword.copyWithUnlockToken(unlockToken: CharArray?): UsernamePassword {
            // The username array is passed on as the same reference. The password is rebuilt from
            // the existing one. The when has no else, so a new password type must be added here.
            return UsernamePassword(
                username,
                when (password) {
                    is EncryptedPassword -> EncryptedPassword(password)
                    is LateEncryptedPassword -> LateEncryptedPassword(password)
                },
                unlockToken
            )
        }

    }
}

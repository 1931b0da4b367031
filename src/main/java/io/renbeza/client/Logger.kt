/*
 * Provides a logging interface whose invoke operators route to log or err, and whose plus operator
 * returns withTag, so callers can write logger(msg) or logger + tag.
 */
package io.renbeza.client

interface Logger {
    fun withTag(tag: String): Logger

    fun log(message: String, vararg args: Any?): Logger

    fun err(throwable: Throwable?, message: String, vararg args: Any?): Logger

    operator fun invoke(message: String, vararg args: Any?): Logger {
        return log(message, *args)
    }

    operator fun invoke(throwable: Throwable?, message: String, vararg args: Any?): Logger {
        // A null throwable routes to log, so this operator passes err only non-null throwables.
        if (throwable == null) {
            return log(message, *args)
        }

        return err(throwable, message, *args)
    }

    operator fun plus(tag: String): Logger {
        return withTag(tag)
    }
}

/*
 * Adapts a Log2 to the Logger interface. Every Log2 member is forwarded to the wrapped instance by
 * delegation, and the Logger methods call it with the fixed "app" tag and numeric levels. Tag and
 * level changes return a new wrapper around the Log2 derived from the wrapped one, so calls can be
 * chained.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.meta.logging2.Log2

class DelegatingLogger(@JvmField val internalLogger: Log2) : Logger, Log2 by internalLogger {

    /**
     * plus, withTag and tagged all give the same result, a wrapper around
     * internalLogger.plus(tag).
     */
    override fun plus(tag: String): DelegatingLogger {
        return withTag(tag)
    }

    override fun withTag(tag: String): DelegatingLogger {
        return DelegatingLogger(internalLogger.plus(tag))
    }

    override fun withLevel(level: Int?): DelegatingLogger {
        return DelegatingLogger(internalLogger.withLevel(level))
    }

    /** Logs at info level (4) with the "app" tag. */
    override fun log(message: String, vararg args: Any?): Logger {
        internalLogger.log("app", 4, message, *args)
        return this
    }

    /** Failures are logged at warning level (5), any other error at error level (6). */
    override fun err(throwable: Throwable?, message: String, vararg args: Any?): Logger {
        // A null throwable is not a FailureException, so it is logged at level 6.
        val level = if (throwable is FailureException) 5 else 6
        internalLogger.log("app", level, throwable, message, *args)
        return this
    }

    override fun flush() {
        internalLogger.flush()
    }

    /** Forward stdout to the actual logger. */
    override fun println(message: String?) {
        internalLogger.println(message)
    }

    fun tagged(tag: String): DelegatingLogger {
        return withTag(tag)
    }

    override fun toString(): String {
        return internalLogger.toString()
    }

}

typealias ClientLog = DelegatingLogger

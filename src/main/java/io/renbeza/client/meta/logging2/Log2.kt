/*
 * Defines the logging interface of this package. Its log, invoke and once overloads each take a
 * level with an optional tag, throwable and format arguments, and all return a Log2, so calls can
 * chain. Converters, level and tag are changed through with-style methods that also return a Log2.
 * A few members have default bodies built on others: addConverters and both withConverter variants
 * end in withConverters, contains defers to isEnabled, and flush reaches the delegate LogTarget.
 * The same object also acts as an Android Printer and as its own LogProvider.
 */
package io.renbeza.client.meta.logging2

import android.util.Printer
import java.io.Flushable

/**
 * A log that hides how the actual logging is done, only the interface for logging is provided.
 *
 * The actual logging is done by [delegate].
 */
interface Log2 : Level, Flushable, Printer, LogProvider {

    /** @return the scope on this log */
    val scope: LogScope

    // - log ------------------------------------------------------------------------------------ //

    fun log(level: Int, message: LogMessage): Log2

    fun log(level: Int, message: Any?, vararg args: Any?): Log2

    fun log(level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    fun log(tag: LogRecord, message: LogMessage): Log2

    /**
     * The tag may be passed as null; when it is left out, it defaults to this log's own tag.
     */
    fun log(tag: String? = this.tag, level: Int, message: LogMessage): Log2

    fun log(tag: String? = this.tag, level: Int, message: Any?, vararg args: Any?): Log2

    fun log(tag: String? = this.tag, level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    // - invoke --------------------------------------------------------------------------------- //

    fun invoke(level: Int, message: LogMessage): Log2

    fun invoke(level: Int, message: Any?, vararg args: Any?): Log2

    fun invoke(level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    fun invoke(tag: String? = this.tag, level: Int, message: LogMessage): Log2

    /**
     * Only this overload gives level a default: the delegate options' minLevel. A call such as
     * invoke(message = x) therefore logs at that level with this log's tag.
     */
    fun invoke(
        tag: String? = this.tag,
        level: Int = delegate.options.minLevel,
        message: Any?,
        vararg args: Any?,
    ): Log2

    fun invoke(tag: String? = this.tag, level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    // - once ----------------------------------------------------------------------------------- //

    fun once(level: Int, message: LogMessage): Log2

    fun once(level: Int, message: Any?, vararg args: Any?): Log2

    fun once(level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    fun once(tag: String? = this.tag, level: Int, message: LogMessage): Log2

    fun once(tag: String? = this.tag, level: Int, message: Any?, vararg args: Any?): Log2

    fun once(tag: String? = this.tag, level: Int, throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2

    fun write(tag: String?, level: Int, message: String, process: String?, thread: String?): Log2

    // - convertors ----------------------------------------------------------------------------- //

    fun withConverters(converters: Map<Class<*>, Converter>): Log2

    /**
     * Behaves exactly like withConverters and does nothing more.
     */
    fun addConverters(converters: Map<Class<*>, Converter>): Log2 {
        return withConverters(converters)
    }

    /**
     * Splits the pair into type and converter and passes them to the two-argument form.
     */
    fun withConverter(converter: Pair<Class<*>, Converter>): Log2 {
        return withConverter(converter.first, converter.second)
    }

    /**
     * Wraps the single converter in a one-entry map, so every way of adding converters goes
     * through withConverters.
     */
    fun withConverter(type: Class<*>, converter: Converter): Log2 {
        return withConverters(mapOf(type to converter))
    }

    // - level and tag -------------------------------------------------------------------------- //

    override fun withLevel(level: Int?): Log2

    /**
     * Only declared here; how a level limit differs from withLevel is up to each implementation.
     */
    fun withLevelLimit(level: Int?): Log2

    fun withTag(tag: Any?): Log2

    fun hasTag(tag: Any?): Boolean

    /** @return copy with [tag] */
    operator fun plus(tag: String): Log2

    // - messages ------------------------------------------------------------------------------- //

    /** @return message to log, or null */
    fun messageOrNull(message: Any?, vararg args: Any?): LogMessage?

    /** @return message to log, or null */
    fun messageOrNull(throwable: Throwable?, message: Any?, vararg args: Any?): LogMessage?

    fun message(message: Any?, vararg args: Any?): LogMessage

    fun message(throwable: Throwable?, message: Any?, vararg args: Any?): LogMessage

    fun print(level: Int, message: String?)

    override fun println(message: String?)

    fun attach(scope: LogScope)

    fun dispose(flush: Boolean = true)

    // - override Level ------------------------------------------------------------------------- //

    override fun isEnabled(level: Int): Boolean

    /**
     * Asking whether a level is contained is the same question as asking whether it is enabled.
     */
    override fun contains(level: Int): Boolean {
        return isEnabled(level)
    }

    override val value: Int

    override val tag: String

    // - Flushable ------------------------------------------------------------------------------ //

    /** Flushes the delegate if it is flushable, ignoring any failure. */
    override fun flush() {
        // The delegate is copied into a local because an interface property cannot be smart-cast
        // after the is check.
        val delegate = delegate
        if (delegate is Flushable) {
            // Any Throwable from the delegate's flush, Errors included, is caught and dropped, so
            // it does not reach the caller.
            try {
                delegate.flush()
            } catch (e: Throwable) {
            }
        }
    }

    fun reopen(): Log2

    fun disabled(): Log2

    /** @return the delegate that is responsible for actual logging */
    val delegate: LogTarget

    /** @return this for implementation */
    override val log: Log2
        get() = this
}

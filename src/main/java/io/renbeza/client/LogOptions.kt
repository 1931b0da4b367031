package io.renbeza.client

import java.io.File
import java.util.Objects

/**
 * Logging options. Logging may consume significant overhead, this should be taken into consideration when configuring.
 *
 * The log level is one of the `android.util.Log` levels.
 */
open class LogOptions {
    /**
     * The `android.util.Log` level to use.
     *
     * @return The log level.
     */
    val logLevel: Int?

    /**
     * Controls how standard output is logged. `null` for default.
     *
     * @return The standard output type.
     */
    val outputType: OutputType<*>?

    /**
     * Target directory for logs, `null` for none.
     *
     * @return Target directory for logs.
     */
    @Deprecated("")
    val dir: File?

    /**
     * Create default logging options.
     */
    constructor() {
        // All null means defaults; toString then gives an empty string.
        logLevel = null
        outputType = null
        dir = null
    }

    /**
     * Create logging options.
     *
     * @param logLevel Android logging level.
     */
    constructor(logLevel: Int?) {
        this.logLevel = logLevel
        outputType = null
        dir = null
    }

    /**
     * Create logging options.
     *
     * @param logLevel Android logging level.
     * @param outputType How to log single commands, `null` for default.
     */
    constructor(logLevel: Int?, outputType: OutputType<*>?) {
        this.logLevel = logLevel
        this.outputType = outputType
        dir = null
    }

    /**
     * Create logging options.
     *
     * @param logLevel Android logging level.
     * @param outputType How to log single commands, `null` for default.
     * @param dir      Target directory where logs are written, `null` for none.
     */
    @Deprecated("")
    constructor(logLevel: Int?, outputType: OutputType<*>?, dir: File?) {
        this.logLevel = logLevel
        this.outputType = outputType
        this.dir = dir
    }

    /**
     * Create logging options.
     *
     * @param logLevel Android logging level.
     * @param dir      Target directory where logs are written, `null` for none.
     */
    @Deprecated("")
    constructor(logLevel: Int?, dir: File?) {
        this.logLevel = logLevel
        outputType = null
        this.dir = dir
    }

    /**
     * Create logging options.
     *
     * @param dir Target directory where logs are written, `null` for none.
     */
    @Deprecated("")
    constructor(dir: File?) {
        logLevel = null
        outputType = null
        this.dir = dir
    }

    /**
     * Are two logging options equal?
     *
     * @param other Logging options to compare.
     * @return `true` for equals.
     */
    final override fun equals(other: Any?): Boolean {
        // equals and hashCode are final, so subclasses cannot change equality. Subclasses are
        // equal whenever these three fields match.
        if (other !is LogOptions) {
            return false
        }

        // The type check above already rejects null, so identity is tested only for LogOptions.
        if (this === other) {
            return true
        }

        return Objects.equals(logLevel, other.logLevel) && Objects.equals(outputType, other.outputType) && Objects.equals(dir, other.dir)
    }

    /**
     * The hash code for logging options.
     *
     * @return The hash code.
     */
    final override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal options always hash alike.
        return Objects.hash(dir, logLevel, outputType)
    }

    /**
     * The log level and/or directory in a `toString()`.
     *
     * @return The string representation.
     */
    override fun toString(): String {
        // outputType never appears here. Log level 3 with no dir gives "3", and with a dir gives
        // "3 - " followed by the dir.
        if (logLevel == null && dir == null) {
            return ""
        }

        if (logLevel == null) {
            return dir.toString()
        }

        return if (dir == null) {
            logLevel.toString()
        } else "$logLevel - $dir"
    }
}

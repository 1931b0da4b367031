/*
 * A LogTarget that drops everything it is given, with options that report level 0 and are not
 * enabled.
 */
package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.output.Outputs

class NoopLogger : LogTarget {

    override val options: LoggerOptions = DefaultOptions()

    /**
     * The body is empty, so no part of the message or its arguments is read.
     */
    override fun log(
        scope: LogScope,
        tag: LogRecord,
        message: String,
        throwable: Throwable?,
        vararg args: Any?,
    ) {
    }

    /**
     * Level names come from the standard output style.
     */
    private class DefaultOptions : LoggerOptions {
        val style: Outputs.Standard = Outputs.STANDARD
        var level = 0
        var enabled = false

        override val levels: LevelNaming
            get() = style

        override val defaultLevel: Int
            get() = level

        override val isEnabled: Boolean
            get() = enabled
    }
}

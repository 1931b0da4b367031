package io.renbeza.client.meta.output

import android.util.Log
import io.renbeza.client.meta.logging2.ConfigurableLevelNaming
import io.renbeza.client.meta.logging2.LevelNaming
import io.renbeza.client.meta.logging2.LogRecord
import io.renbeza.client.meta.logging2.LogScope
import io.renbeza.client.meta.logging2.LogTarget
import io.renbeza.client.meta.logging2.LoggerOptions

/** The log outputs. */
object Outputs {

    @JvmField
    val STANDARD: Standard = Standard()

    /**
     * The Android log: its priorities VERBOSE (2) to ASSERT (7), where a level enables itself and
     * every level above it, so the least output (min) is ASSERT and the most (max) VERBOSE.
     * [create] gives the target that writes to the Android log.
     */
    class Standard : ConfigurableLevelNaming, ConfigurableLevelNaming.Defaults {

        private val names = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")

        override val min: Int
            get() = Log.ASSERT

        override val max: Int
            get() = Log.VERBOSE

        override val defaults: ConfigurableLevelNaming.Defaults
            get() = this

        override val verbose: Int
            get() = Log.VERBOSE

        override val debug: Int
            get() = Log.DEBUG

        override val info: Int
            get() = Log.INFO

        override val warn: Int
            get() = Log.WARN

        override val error: Int
            get() = Log.ERROR

        override val fatal: Int
            get() = Log.ASSERT

        override fun formatLevel(level: Int, pad: Boolean): String? =
            names.getOrNull(level - Log.VERBOSE)?.let { if (pad) it.padEnd(7) else it }

        override fun parseLevel(name: String, defaultLevel: Int?): Int? =
            names.indexOfFirst { it.equals(name.trim(), ignoreCase = true) }.let { if (it < 0) defaultLevel else it + Log.VERBOSE }

        fun create(): LogTarget = Logcat(this)

        override fun toString(): String = "Standard"

    }

    /** Writes each record to the Android log under its tag and priority, a throwable after the text. */
    private class Logcat(levels: LevelNaming) : LogTarget {

        override val options: LoggerOptions = object : LoggerOptions {
            override val isEnabled: Boolean get() = true
            override val levels: LevelNaming = levels
            override val defaultLevel: Int get() = Log.INFO
        }

        override fun log(scope: LogScope, tag: LogRecord, message: String, throwable: Throwable?, vararg args: Any?) {
            val text = if (throwable == null) message else message + '\n' + Log.getStackTraceString(throwable)
            Log.println(tag.priority, tag.tag, text)
        }

        override fun toString(): String = "Logcat"

    }

}

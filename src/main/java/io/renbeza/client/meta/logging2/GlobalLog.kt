package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.output.Outputs
import kotlin.LazyThreadSafetyMode

/** The global log, backed by a no-op logger whose configs are disposed. */
object GlobalLog : LogProvider {

    /** a log that creates a new log from its factory each time a log is requested, with a disposed config */
    private val GLOBAL_LOG = object : ConfiguredLog(
        LoggerFactory(NoopLogger().combineWith(Outputs.STANDARD.create()))
    ) {

        // Every config is disposed as soon as it is created, so the global log never runs on a
        // live config.
        override fun createConfig(): LevelAware {
            return (super.createConfig()).also {
                it.dispose()
            }
        }
    }

    /** the cached global root log */
    private val logLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GLOBAL_LOG.log }

    /** the cached global root log */
    override val log: Log2
        get() = logLazy.value

    /**
     * Creates the global log on first call if it does not exist yet.
     */
    override fun toString(): String =
        log.toString()
}

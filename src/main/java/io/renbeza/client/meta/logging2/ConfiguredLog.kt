package io.renbeza.client.meta.logging2

/**
 * Generic log whose logs are created by [logFactory] from the config of [createConfig].
 */
open class ConfiguredLog(
    val logFactory: LoggerFactory,
    private val converters: kotlin.collections.Map<Class<*>, Converter>? = null,
) : AbstractLoggable() {

    /** @return the tag on the log */
    final override val tag: String
        get() = logFactory.tag

    /** @return the level on the log */
    final override val value: Int
        get() = logFactory.level

    /** Sets a new level, and if changed, disposes the previous log instance. */
    fun updateLevel(level: Int) {
        // Nothing happens when the level is unchanged; otherwise the scope is disposed before the
        // factory level changes.
        if (level != this.value) {
            disposeScope()
            logFactory.level = level
        }
    }

    /** Sets a new tag, and if changed, disposes the previous log instance. */
    fun updateTag(tag: String) {
        // Same order as updateLevel: dispose first, then change the factory tag.
        if (tag != this.tag) {
            disposeScope()
            logFactory.tag = tag
        }
    }

    /**
     * Each logger gets a fresh config from createConfig, so subclasses can alter it.
     */
    final override fun createLogger(): Log2 {
        return logFactory.createLoggerForScope(createConfig())
    }

    open fun createConfig(): LevelAware {
        return ConfigView(converters)
    }

    /** Config that ignores a level equal to the level of [logFactory]. */
    inner class ConfigView(override val converters: Map<Class<*>, Converter>?) :
        LevelAware {

        override var disposed = false

        override var level: Level? = null
            set(value) {
                // A level equal to the factory level resets the value to null.
                if (value != null && value.value == logFactory.level) {
                    field = null
                    return
                }
                field = value
            }

        override fun withConverters(converters: Map<Class<*>, Converter>): ConfigView {
            // An empty or equal map returns this; otherwise a new view replaces the converters
            // rather than merging them.
            return if (converters.isEmpty() || converters == this.converters) this else ConfigView(converters)
        }

        override fun dispose() {
            disposed = true
        }

        override fun toString(): String {
            return if (disposed) "<>" else "[]"
        }
    }
}

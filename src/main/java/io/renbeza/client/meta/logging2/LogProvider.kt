package io.renbeza.client.meta.logging2

/**
 * Object which maintains its own [Log2] instance.
 */
interface LogProvider {

    /**
     * Returns the [Log2] of this object.
     *
     * @return the registered [Log2] of this object
     */
    val log: Log2

    /**
     * Returns this logger's tag.
     *
     * @return tag of this logger
     */
    val tag: String
        get() = log.tag

    /**
     * Returns this logger's level as an `int`.
     *
     * @return level of this logger
     */
    val value: Int
        get() = log.value

    /**
     * Returns this logger's instance if it is enabled for the specified level or `null` otherwise.
     *
     * @param level the level to check for
     * @return an active [Log2] instance, or `null` when the given level is not enabled
     */
    fun getLoggerAtLevel(level: Int?): Log2? = log.takeIf { level != null && it.isEnabled(level) }

}

/*
 * Describes a log level: its numeric value, bounds and naming, and checks of whether other levels
 * are enabled.
 */
package io.renbeza.client.meta.logging2

interface Level {

    val floor: Level

    val ceiling: Level

    val value: Int

    /**
     * Computed from names on every read.
     */
    val name: String?
        get() = names.formatLevel(value)

    val names: LevelNaming

    fun minOf(levelA: Int, levelB: Int): Int

    fun maxOf(levelA: Int, levelB: Int): Int

    fun contains(level: Int): Boolean = isEnabled(level)

    fun isEnabled(level: Int): Boolean

    fun isEnabledForTag(tag: LogRecord, level: Int): Boolean

    fun isEnabledWithin(levelA: Int, levelB: Int?): Boolean

    fun withLevel(level: Int?): Level

}

/*
 * Settings for a log target; most have defaults, and minLevel and maxLevel come from levels.
 */
package io.renbeza.client.meta.logging2

interface LoggerOptions {

    val isEnabled: Boolean

    val levels: LevelNaming

    val defaultLevel: Int?
    val fallbackLevel: Int?
        get() = null

    val separator: String
        get() = "-"
    val minLevel: Int
        get() = levels.min
    val maxLevel: Int
        get() = levels.max
    val tagNames: TagNames?
        get() = null
    val defaultDepth: Int
        get() = 1
    val defaultCount: Int
        get() = 1
    /**
     * By default this gives a null first value and the current wall-clock time in milliseconds,
     * read on each call.
     */
    val timeSupplier: () -> Pair<Long?, Long>
        get() = { null to System.currentTimeMillis() }

    fun <T : LoggerOptions> get(type: Class<T>): T? {
        return if (type.isInstance(this)) type.cast(this) else null
    }

}

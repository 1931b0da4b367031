package io.renbeza.client.meta.logging2

import android.app.Application
import java.util.Locale

interface LogScope : LevelLimits {

    val level: Level?
        get() = null

    /**
     * minLevel comes from the scope's level and is null when no level is set.
     */
    override val maxLevel: Int
        get() = 1

    override val minLevel: Int?
        get() = level?.value

    val disposed: Boolean

    fun dispose()

    /**
     * Get a resource of the given [type] if any is provided by the current [LogScope], otherwise null.
     */
    fun <T> get(type: Class<T>): T? = null

    val application: Application?
        get() = null

    /**
     * A fixed locale by default, independent of the device setting.
     */
    val locale: Locale
        get() = Locale.US

    val messageFormatter: ((LogScope, String) -> String)?
        get() = null;

    /**
     * The scope's own level, when set, takes precedence over levelable.
     */
    fun isEnabledAt(level: Int, levelable: Level): Boolean = (this.level ?: levelable).isEnabled(level)

    /**
     * Returns a logging scope with the given converters.
     */
    fun withConverters(converters: Map<Class<*>, Converter>): LogScope

    /**
     * Returns the logging converters for this scope, or `null` if no converters.
     */
    val converters: Map<Class<*>, Converter>?
        get() = null

}

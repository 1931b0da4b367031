/*
 * Combines two option sets into one. Level bounds go through the level's minOf and maxOf, counts
 * and depths take the larger value, and first takes precedence wherever only one value can be
 * used.
 */
package io.renbeza.client.meta.logging2

class MergedOptions(
    levelable: Level,
    val first: LoggerOptions,
    val second: LoggerOptions,
) : LoggerOptions {
    /**
     * These six values are computed once at construction, so later changes to either option set
     * are not seen here, while separator, timeSupplier, fallbackLevel and levels are still read
     * live from first.
     */
    private val level: Int = levelable.minOf(first.minLevel, second.minLevel)
    private val limit: Int = levelable.maxOf(first.maxLevel, second.maxLevel)
    /**
     * Enabled when either side is enabled.
     */
    private val alternate: Boolean = first.isEnabled || second.isEnabled
    /**
     * The larger value wins: counts of 3 and 5 give 5.
     */
    private val minWidth: Int = first.defaultCount.coerceAtLeast(second.defaultCount)
    private val minHeight: Int = first.defaultDepth.coerceAtLeast(second.defaultDepth)
    private val fallback: TagNames? = first.tagNames ?: second.tagNames

    override val minLevel: Int
        get() = level

    override val maxLevel: Int
        get() = limit

    override val separator: String
        get() = first.separator

    override val tagNames: TagNames?
        get() = fallback

    override val defaultDepth: Int
        get() = minHeight

    override val defaultCount: Int
        get() = minWidth

    override val defaultLevel: Int?
        get() {
            val x = first.defaultLevel
            val y = second.defaultLevel
            // Null only when both are null; otherwise the larger value, e.g. null and 4 give 4,
            // and 2 and 4 also give 4.
            return if (x == null) y else if (y == null) x else x.coerceAtLeast(y)
        }

    override val timeSupplier: () -> Pair<Long?, Long>
        get() = first.timeSupplier

    override val isEnabled: Boolean
        get() = alternate

    override val fallbackLevel: Int?
        get() = first.fallbackLevel

    override val levels: LevelNaming
        get() = first.levels

    /**
     * Looks in first, then in second.
     */
    override fun <T : LoggerOptions> get(type: Class<T>): T? {
        return first.get(type) ?: second.get(type)
    }

    override fun toString(): String {
        return "$first+$second"
    }
}

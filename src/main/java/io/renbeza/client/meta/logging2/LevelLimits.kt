package io.renbeza.client.meta.logging2

/** The level limits. */
interface LevelLimits {

    /** The minimal level, or null. */
    val minLevel: Int?
        get() = null

    /** The maximal level, or null. */
    val maxLevel: Int?
        get() = null
}

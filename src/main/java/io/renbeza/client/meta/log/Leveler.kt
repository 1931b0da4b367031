/*
 * Holds one logging threshold inside the numeric range of a LevelNaming, plus an unset level that
 * must lie outside that range and means off. The range is stored low to high, with a flag marking
 * namings that list it high to low, and every comparison flips on that flag. Any number outside
 * the range normalizes to the unset level, so it acts as off.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.Level
import io.renbeza.client.meta.logging2.LevelNaming
import io.renbeza.client.meta.logging2.LogRecord
import java.util.Objects

class Leveler(
    val levels: LevelNaming,
    level: Int
) : Level {

    private val offLevel = levels.unsetLevel

    /**
     * True when the naming's min exceeds its max; it reverses the direction of each comparison
     * below.
     */
    private val inverted: Boolean

    val minLevel: Int
    val maxLevel: Int

    val level: Int

    init {
        var min = levels.min
        var max = levels.max

        var inverted = false
        // For example, min = 5 and max = 1 are stored as minLevel 1 and maxLevel 5 with
        // inverted = true.
        if (min > max) {
            inverted = true

            val t = min
            min = max
            max = t
        }

        this.inverted = inverted
        this.minLevel = min
        this.maxLevel = max
        // Normalized once min and max are known, so an out-of-range constructor argument gives an
        // off leveler.
        this.level = normalize(level)

        // Construction fails when the unset level lies inside [minLevel, maxLevel], because
        // normalize could then not tell off from a real level.
        require(!(this.minLevel <= this.offLevel && this.offLevel <= this.maxLevel)) { "${this.offLevel} != [${this.minLevel},${this.maxLevel}]" }
    }

    override fun isEnabled(level: Int): Boolean {
        if (this.level == this.offLevel)
            return false

        val actual = normalize(level)
        if (actual == this.offLevel)
            return false

        // Non-inverted, a threshold admits values at or below it: with range 0..5 and level 3,
        // isEnabled(2) is true and isEnabled(4) is false. Inverted, it admits values at or above
        // it.
        if (this.inverted) {
            return this.level <= actual
        } else {
            return this.level >= actual
        }
    }

    /**
     * Stepping past the range end normalizes to the unset level. From unset, the step goes to the
     * naming's raw max.
     */
    override val floor: Leveler
        get() {
            val current = this.level
            // The step is always +1 in raw numbers, whatever the direction; withLevel then
            // normalizes the result.
            return withLevel(if (current == offLevel) levels.max else (current + 1))
        }

    override val ceiling: Leveler
        get() {
            val current = this.level
            return withLevel(if (current == offLevel) levels.min else (current - 1))
        }

    override fun equals(other: Any?): Boolean {
        return when {
            // Ignores the inverted flag and the naming object, comparing only the four numbers.
            other !is Leveler -> false
            this === other -> true
            else -> (this.level == other.level &&
                    this.offLevel == other.offLevel &&
                    this.minLevel == other.minLevel &&
                    this.maxLevel == other.maxLevel)
        }
    }

    override fun hashCode(): Int =
        Objects.hash(level, offLevel, minLevel, maxLevel)

    override fun toString(): String {
        var min = minLevel
        var max = maxLevel

        if (inverted) {
            val t = min
            min = max
            max = t
        }

        return "Leveler[level: ${levelName(level)}; min: $min=${levelName(min)}; max: $max=${levelName(max)}]"
    }

    fun levelName(level: Int): String {
        // Falls back to the number when the naming gives null or a blank name.
        return levels.formatLevel(level)?.takeIf { it.isNotBlank() } ?: level.toString()
    }

    override fun withLevel(level: Int?): Leveler {
        level ?: return this

        val actual = normalize(level)
        if (this.level == actual) {
            return this
        }

        return Leveler(levels, actual)
    }

    fun levelOf(name: String): Int? =
        levels.parseLevel(name, maxLevel)

    val currentName: String
        get() = levelName(level)

    override fun minOf(a: Int, b: Int): Int {
        val x = normalize(a)
        val y = normalize(b)

        if (x == offLevel) return y
        if (y == offLevel) return x

        // Off yields to the other value. Otherwise, non-inverted returns the larger number, e.g.
        // minOf(2, 4) = 4, which is the threshold that admits more; inverted returns the smaller.
        val inv = if (x <= y) !inverted else inverted
        if (inv) return y

        return x
    }

    override fun isEnabledWithin(level: Int, basicLevel: Int?): Boolean {
        val actual = normalize(level)

        if (!isEnabled(actual))
            return false

        if (basicLevel == null)
            return true

        // The level must pass this threshold and must not lie beyond basicLevel. Non-inverted,
        // with range 0..5, threshold 4 and basicLevel 2, level 1 passes and level 3 fails.
        val actualBasic = normalize(basicLevel)
        if (actualBasic == offLevel)
            return false

        if (inverted) {
            return actual >= actualBasic
        } else {
            return actual <= actualBasic
        }
    }

    override fun isEnabledForTag(tag: LogRecord, level: Int): Boolean {
        // Compares the record's raw priority with the normalized argument; this leveler's own
        // level plays no part.
        if (tag.priority == offLevel)
            return false

        val actual = normalize(level)
        if (actual == offLevel)
            return false

        val priority = tag.priority
        if (inverted) {
            return priority >= actual
        } else {
            return priority <= actual
        }
    }

    override fun maxOf(a: Int, b: Int): Int {
        val x = normalize(a)
        val y = normalize(b)

        if (x == offLevel) return x
        if (y == offLevel) return y

        // Off wins over anything. Otherwise, non-inverted returns the smaller number, e.g.
        // maxOf(2, 4) = 2, which is the threshold that admits fewer; inverted returns the larger.
        val inv = if (x <= y) !inverted else inverted
        if (inv) return x

        return y
    }

    override val value: Int
        get() = level

    fun normalize(level: Int): Int {
        if (level == offLevel || level !in minLevel..maxLevel)
            return offLevel

        return level
    }

    override val names: LevelNaming
        get() = levels
}

package io.renbeza.client.meta.logging2

import java.util.Collections

/**
 * Creates a [LinkedHashMap] instance.
 *
 * @return a [LinkedHashMap] instance.
 */
public inline fun createMap(size: Int = 4): LinkedHashMap<String, Any?> =
        LinkedHashMap(size)

/**
 * Anything that is not LevelLimits, including null, yields default.
 */
internal fun Any?.intValueOr(default: Int): Int =
        (this as? LevelLimits)?.minLevel ?: default

internal fun Any?.isLevelEnabled(log: Log2): Boolean {
    val level = (this as? LevelLimits)?.minLevel
    // Values without LevelLimits count as enabled, so an unrecognised setting never suppresses
    // logging.
    return level == null || log.isEnabled(level)
}

/**
 * Creates a lazy key-value based tag provider for the given [this] key and the lazily provided [value].
 *
 * See [TagContextSource] for instructions how to interact with tag providers.
 *
 * @return a tag provider, or null if [value] is null or blank.
 */
public inline fun String.valueProvider(value: Any?): TagContextSource? {
    val key = this
    // Null, empty and whitespace-only CharSequences give no provider. Non-text values such as 0 or
    // false are kept.
    return when (value?.takeIf { it !is CharSequence || !it.isBlank() }) {
        null -> null
        else -> TagContextSource { _, _ ->
            Collections.singletonMap(key, value)
        }
    }
}

/**
 * Creates a lazy key-value based tag provider for the given [values].
 *
 * See [TagContextSource] for instructions how to interact with tag providers.
 *
 * @return a tag provider.
 */
public inline fun valuesProvider(vararg values: Pair<String, Any?>): TagContextSource? =
        TagContextSource { _, _ -> mapOf(*values) }


/**
 * Invoked to resolve key-values of this and the [logged] tag source by merging into a single map.
 *
 * This method will return the only non-null data [Map] immediately if possible.
 *
 * @param logged the second source to collect key-values from.
 * @return a map with data, or null if both sources provide none.
 */
public inline fun TagContextSource?.mergeValues(scope: LogScope, tag: LogRecord, logged: TagContextSource?): Map<String, Any?>? {
    val first = this?.resolveTags(scope, tag)
    val second = logged?.resolveTags(scope, tag)
    return if (first == null) {
        second
    } else if (second == null) {
        first
    } else {
        // On a duplicate key the entry from logged wins, because plus keeps the right-hand value.
        // When only one source yields data, its own map is returned without copying.
        first + second
    }

}

/**
 * Invoked to resolve key-values of this and the [logged] tag source by merging into the given [values] map.
 *
 * This method will return the given [values].
 *
 * @param logged the second source to collect key-values from.
 * @param values the map to fill with key-values.
 * @return a map with data.
 */
public inline fun TagContextSource?.fillValues(scope: LogScope, tag: LogRecord, logged: TagContextSource?, values: MutableMap<String, Any?>): Map<String, Any?> {
    this?.resolveTags(scope, tag)?.let { values.putAll(it) }
    // This runs after this source's values, so logged overwrites equal keys. values is filled in
    // place and is also the return value.
    logged?.resolveTags(scope, tag)?.let { values.putAll(it) }
    return values
}

/**
 * Extension function to simplify tag [values] assignments.
 *
 * Puts the given [this] key and [value] into the given map [values] only if [value] is not null or
 * blank.
 *
 * @param value the value to put in the map if not null.
 * @param values the map to assign into.
 * @return the given [values].
 */
public inline fun String.putIfPresent(
        value: Any?,
        values: MutableMap<String, Any?>
): MutableMap<String, Any?> {
    // Same rule as valueProvider: null, empty and whitespace-only text are skipped, and any
    // existing entry for the key is left untouched.
    if (value != null && (value !is CharSequence || !value.isBlank())) {
        values[this] = value
    }
    return values
}

/*
 * Sends each log call to two targets, filtering each one by its own level, and presents their
 * options merged into one. Nested tees are treated as one flat list when iterating.
 */
package io.renbeza.client.meta.logging2

import java.io.Closeable
import java.io.Flushable

/** A tee logger. */
class TeeLog(private val first: LogTarget, private val second: LogTarget) : LogTarget, Iterable<LogTarget>, Flushable,
    Closeable {

    /**
     * Both filters are taken once from each target's options at construction.
     */
    private val firstLevel: Level = first.options.levelFilter()
    private val secondLevel: Level = second.options.levelFilter()
    override val options: LoggerOptions = MergedOptions(firstLevel, first.options, second.options)

    /**
     * Nested tees are flattened in order, so a tee of tee(a, b) and c iterates a, b, c.
     */
    override fun iterator(): Iterator<LogTarget> {
        val list = mutableListOf<LogTarget>()
        flatten(first, list)
        flatten(second, list)
        return list.iterator()
    }

    /**
     * The first target that matches wins.
     */
    override fun <T : LogTarget> get(type: Class<T>): T? {
        return first.get(type) ?: second.get(type)
    }

    override fun log(
        scope: LogScope,
        tag: LogRecord,
        message: String,
        throwable: Throwable?,
        vararg args: Any?,
    ) {
        // Each target is checked separately, so a message can reach one target, both or neither.
        if (scope.isEnabledAt(tag.priority, firstLevel)) {
            first.log(scope, tag, message, throwable, *args)
        }
        if (scope.isEnabledAt(tag.priority, secondLevel)) {
            second.log(scope, tag, message, throwable, *args)
        }
    }

    /**
     * Only targets that are Closeable are closed, first before second.
     */
    override fun close() {
        (first as? Closeable)?.close()
        (second as? Closeable)?.close()
    }

    override fun flush() {
        (first as? Flushable)?.flush()
        (second as? Flushable)?.flush()
    }

    override fun toString(): String {
        return "$first+$second"
    }

    companion object {
        /** Adds the targets of nested tee loggers to [list] in order. */
        private fun flatten(delegate: LogTarget, list: MutableList<LogTarget>) {
            if (delegate is TeeLog) {
                flatten(delegate.first, list)
                flatten(delegate.second, list)
            } else {
                list.add(delegate)
            }
        }
    }
}

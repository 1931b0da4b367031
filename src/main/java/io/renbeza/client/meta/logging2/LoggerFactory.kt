/*
 * Builds Log2 instances that share one delegate target, base tag and default level, passing them
 * to Logger2.create; flush forwards to the delegate when it is Flushable.
 */
package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.log.Logger2
import io.renbeza.client.meta.log.LogTag
import java.io.Flushable

class LoggerFactory @JvmOverloads constructor(
    val delegate: LogTarget,
    var tag: String = "renbeza",
    var level: Int = delegate.options.minLevel
) : Flushable {
    /**
     * Builds the base tag from baseTag and tag with LogTag.TagBuilder, and passes a null tag on as
     * null.
     */
    constructor(
        delegate: LogTarget,
        baseTag: String,
        tag: Any?,
        level: Int = delegate.options.minLevel
    ) : this(
        delegate,
        LogTag.TagBuilder.build(baseTag = baseTag, tag = tag?.toString()),
        level
    )

    fun createLogger(scope: LogScope, tag: String?) = createLoggerAtLevel(scope, tag, level)

    fun createLoggerAtLevel(scope: LogScope, tag: String? = null, level: Int = this.level): Log2 {
        return Logger2.create(scope, this.tag, tag, level, delegate)
    }

    fun createLoggerForScope(scope: LogScope): Log2 {
        return createLogger(scope, null)
    }

    /**
     * Any failure while flushing is swallowed, so flush never throws.
     */
    override fun flush() {
        try {
            (delegate as? Flushable)?.flush()
        } catch (ignored: Throwable) {
        }
    }

    override fun toString(): String {
        return "Factory[delegate: $delegate; tag: $tag; level: $level=${delegate.options.levels.formatLevel(level)}]"
    }
}

package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.Level
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging2.LogScope
import java.util.concurrent.ConcurrentHashMap

/**
 * What a logger logs in: its [scope], the [processor] that formats with the scope's converters, and
 * the hashes of the messages [seen] by the log-once calls.
 */
class LoggerContext(val scope: LogScope) {

    val seen: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    val processor: LogProcessor = LogProcessor(scope)

    /** A context for [scope], with nothing seen yet. */
    fun withScope(scope: LogScope): LoggerContext = LoggerContext(scope)

    /**
     * The level to record a message at [basicLevel] with, or null when it is not to be logged: a
     * level the naming does not know is recorded at [fallbackLevel]. The scope's own level, when
     * set, replaces [level].
     */
    fun resolveLevel(basicLevel: Int, level: Level, fallbackLevel: Int?): Int? {
        val levels = scope.level ?: level
        val naming = levels.names
        val known = basicLevel in minOf(naming.min, naming.max)..maxOf(naming.min, naming.max)
        val resolved = if (known) basicLevel else fallbackLevel ?: return null
        return resolved.takeIf { levels.isEnabled(it) }
    }

    /** True when [message] is to be handed out: the scope is live and the text not blank. */
    fun accepts(message: LogMessage): Boolean = !scope.disposed && message.message.isNotBlank()

    override fun toString(): String = "Context[$scope; seen: ${seen.size}]"

}

/** [base] with a lifecycle of its own, for a reopened logger. */
internal class ReopenedScope(private val base: LogScope) : LogScope by base {

    @Volatile
    override var disposed: Boolean = false
        private set

    override fun dispose() {
        disposed = true
    }

}

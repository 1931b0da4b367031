package io.renbeza.client.meta.log

import android.os.Process
import io.renbeza.client.meta.logging2.BuildInfo
import io.renbeza.client.meta.logging2.TagNames
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * The tag of a logger: [baseName] followed by the [currentName] chain, joined by [glue] and
 * shortened by [names] when given. It builds the [LogEntry] of each record, numbered in sequence
 * and timed by [timeSource] (server time, device time). A level outside the level naming is
 * recorded at [fallbackLevel].
 */
class LogTag(
    val names: TagNames?,
    val glue: String,
    val defaultCapacity: Int,
    val timeSource: () -> Pair<Long?, Long>,
    val baseName: String,
    val currentName: String?,
    val fallbackLevel: Int?,
) {

    /** The qualified tag. */
    val name: String = TagBuilder.build(names, baseName, currentName, glue)

    /** A tag with [name] appended to the current name. */
    fun withName(name: String): LogTag =
        if (name.isBlank()) this
        else LogTag(names, glue, defaultCapacity, timeSource, baseName, currentName?.let { it + glue + name } ?: name, fallbackLevel)

    /** True when [name] is the qualified tag or one of the names it was built from. */
    fun contains(name: String?): Boolean =
        name != null && (name == this.name || name == baseName || currentName?.split(glue)?.contains(name) == true)

    /** A new pooled entry for a record at [level], tagged [name] when given, else with this tag. */
    fun newEntry(name: String?, level: Int, processName: String? = null, threadName: String? = null): LogEntry {
        val (serverTime, deviceTime) = timeSource()
        return pool.obtain().setup(
            module = currentName,
            version = BuildInfo.VERSION,
            sequence = sequence.incrementAndGet(),
            serverTime = serverTime,
            deviceTime = deviceTime,
            level = level,
            root = baseName,
            tag = if (name.isNullOrBlank()) this.name else name,
            process = processName ?: Process.myPid().toString(),
            thread = threadName ?: Thread.currentThread().name,
        )
    }

    override fun equals(other: Any?): Boolean = other is LogTag && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    /** Builds qualified tags. */
    object TagBuilder {

        /**
         * [baseTag] followed by [tag] when given, shortened by [names] when given and joined by
         * [glue] otherwise.
         */
        fun build(names: TagNames? = null, baseTag: String?, tag: String?, glue: String = "-"): String {
            val base = baseTag.orEmpty()
            return when {
                names != null -> names.buildTag(base, tag, glue)
                tag.isNullOrBlank() -> base
                base.isEmpty() -> tag
                else -> base + glue + tag
            }
        }

    }

    companion object {

        private val sequence = AtomicInteger()

        /** The entries released for reuse. */
        val pool = Pool(32)

    }

    /** Keeps up to [capacity] released entries for reuse. */
    class Pool(private val capacity: Int) {

        private val entries = ConcurrentLinkedQueue<LogEntry>()

        /** A released entry, claimed, or a new one. */
        fun obtain(): LogEntry {
            while (true) {
                val entry = entries.poll() ?: return LogEntry()
                entry.tryReuse()?.let { return it }
            }
        }

        fun release(entry: LogEntry) {
            entry.reset()
            if (entries.size < capacity) entries.offer(entry)
        }

    }

}

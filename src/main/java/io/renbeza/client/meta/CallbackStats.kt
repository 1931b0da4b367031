package io.renbeza.client.meta

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The callback stats of request [requestId] in one context [name] (see CALLBACK_STATS_*), with
 * their count, time figures and warnings; a stat slower than [limit] ms counts as a warning.
 */
class CallbackStats(val requestId: String, val name: String, val limit: Long) : Iterable<CallbackStat> {

    private val stats = CopyOnWriteArrayList<CallbackStat>()

    fun record(stat: CallbackStat) {
        stats.add(stat)
    }

    val count: Int
        get() = stats.size

    val min: Long
        get() = stats.minOfOrNull { it.time } ?: 0L

    val max: Long
        get() = stats.maxOfOrNull { it.time } ?: 0L

    val sum: Long
        get() = stats.sumOf { it.time }

    val avg: Double
        get() = if (stats.isEmpty()) 0.0 else sum.toDouble() / stats.size

    val warn: Int
        get() = stats.count { it.warn || it.time > limit }

    /** The threads the callbacks ran on. */
    val threads: Set<CallbackStat.Thread>
        get() = stats.mapTo(LinkedHashSet()) { it.thread }

    /** The stats of callback [callbackId], in recording order. */
    operator fun get(callbackId: Int): List<CallbackStat> = stats.filter { it.id == callbackId }

    override fun iterator(): Iterator<CallbackStat> = stats.iterator()

    override fun toString(): String = "$name[$count; min: $min; max: $max; avg: $avg; warn: $warn]"

}

package io.renbeza.client.meta.dispatch

import android.os.Looper
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats

/** The stats of one request in one context ("wait", "exec" or "resp"). */
typealias RequestStats = CallbackStats

/**
 * The stat of one callback [id] that started at [start] in the context [name] and ends now on the
 * current thread; [async] when it ran off the thread it was meant for. It warns when it ran on a
 * disposed request or raised [error].
 */
class ExecStats(
    id: Int,
    start: Long,
    name: String,
    main: Boolean?,
    async: Boolean,
    disposed: Boolean,
    val error: Throwable?,
) : CallbackStat(
    name, id, start, System.currentTimeMillis(),
    java.lang.Thread.currentThread().let { CallbackStat.Thread(it.id, it.name, async, main ?: (Looper.myLooper() == Looper.getMainLooper())) },
    disposed || error != null,
)

typealias ExecStat = ExecStats

typealias ExecRecord = ExecStats

/** Adds [stat] to these stats. */
fun RequestStats.add(stat: CallbackStat) = record(stat)

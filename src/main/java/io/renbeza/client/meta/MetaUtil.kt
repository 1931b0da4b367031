/*
 * Adds destructuring and list access to CallbackStats, CallbackStat and CallbackStat.Thread. Each
 * componentN maps a fixed position to one property, so reordering them changes what every
 * destructuring declaration binds. Java sees these members on the multifile class MetaUtil.
 */
@file:JvmName("MetaUtil")
@file:JvmMultifileClass

package io.renbeza.client.meta

/**
 * Drains a fresh iterator into a new list on each read.
 */
val CallbackStats.stats: List<CallbackStat>
    get() = iterator().asSequence().toList()

const val CALLBACK_STATS_EXEC = "exec"

const val CALLBACK_STATS_RESP = "resp"

const val CALLBACK_STATS_WAIT = "wait"

/**
 * For example, val (requestId, name, count) = stats binds these first three components in this
 * order.
 */
operator fun CallbackStats.component1(): String = requestId
operator fun CallbackStats.component2(): String = name
operator fun CallbackStats.component3(): Int = count
operator fun CallbackStats.component4(): Long = min
operator fun CallbackStats.component5(): Long = max
operator fun CallbackStats.component6(): Double = avg
operator fun CallbackStats.component7(): Long = sum
operator fun CallbackStats.component8(): Int = warn
operator fun CallbackStats.component9(): Long = limit

operator fun CallbackStat.component1(): String = name
operator fun CallbackStat.component2(): Int = id
operator fun CallbackStat.component3(): Long = created
operator fun CallbackStat.component4(): Long = recorded
operator fun CallbackStat.component5(): Long = time
operator fun CallbackStat.component6(): CallbackStat.Thread = thread
operator fun CallbackStat.component7(): Boolean = warn

operator fun CallbackStat.Thread.component1(): Long = id
operator fun CallbackStat.Thread.component2(): String = name
operator fun CallbackStat.Thread.component3(): Boolean = unexpected
operator fun CallbackStat.Thread.component4(): Boolean = main

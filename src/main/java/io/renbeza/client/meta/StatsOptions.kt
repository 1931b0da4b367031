package io.renbeza.client.meta

/**
 * What stats of requests are logged, at [logLevel]: the callback stats of [callbackIds], for up to
 * [requestLimit] requests. A callback waiting longer than [waitLimit] ms, executing longer than
 * [execLimit] ms or answered later than [respLimit] ms counts as a warning, as does a request
 * taking longer than [durationTotalLimit] ms in all.
 */
data class StatsOptions(
    val logLevel: Int,
    val callbackIds: Set<Int>? = null,
    val requestLimit: Int = 3,
    val waitLimit: Long? = null,
    val execLimit: Long? = null,
    val respLimit: Long? = null,
    val durationTotalLimit: Long? = null,
)

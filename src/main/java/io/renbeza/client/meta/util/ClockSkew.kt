package io.renbeza.client.meta.util

import java.util.concurrent.TimeUnit

/**
 * The difference between this device's clock and the Renbeza app's, measured at [updatedAt]: the
 * same moment read as [localTime] here and as [remoteTime] there, told by [source].
 */
class ClockSkew(
    private val localTime: Long,
    private val remoteTime: Long,
    private val source: String,
    val updatedAt: Long = System.currentTimeMillis(),
) {

    fun localTime(): Long = localTime

    fun remoteTime(): Long = remoteTime

    fun source(): String = source

    /** How far the Renbeza app's clock is ahead of this device's (negative when behind), in [unit]. */
    fun offset(unit: TimeUnit): Long = unit.convert(remoteTime - localTime, TimeUnit.MILLISECONDS)

    override fun toString(): String = "${offset(TimeUnit.MILLISECONDS)}ms ($source)"

}

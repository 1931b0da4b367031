package io.renbeza.client.meta.util

import io.renbeza.client.meta.log.formatTime
import java.util.concurrent.TimeUnit

/**
 * When the Renbeza app reports a step of a request: at [time] by its own clock, with the [skew]
 * of its clock known then, if any.
 */
class ClientInfo(val time: Long, val skew: ClockSkew? = null) {

    /** The [time] by this device's clock. */
    fun syncedTime(): Long = time - (skew?.offset(TimeUnit.MILLISECONDS) ?: 0L)

    /** The ms since then, by this device's clock. */
    fun elapsed(): Long = System.currentTimeMillis() - syncedTime()

    override fun toString(): String = formatTime(syncedTime())

}

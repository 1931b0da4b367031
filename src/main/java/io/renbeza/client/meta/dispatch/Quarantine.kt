package io.renbeza.client.meta.dispatch

/**
 * Holds until when the Renbeza app keeps this client in quarantine, as it last reported.
 */
object Quarantine {

    @Volatile
    private var until: Long? = null

    /** The end of the quarantine, or null when there is none now. */
    @JvmStatic
    fun until(): Long? = until?.takeIf { it > System.currentTimeMillis() }

    /** Starts a quarantine that ends at [until], or ends it when null. */
    @JvmStatic
    fun quarantine(until: Long?) {
        this.until = until
    }
}

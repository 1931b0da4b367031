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

/** The limits the Renbeza app puts on this client, by the code a request under one fails with. */
object LimitRegistry {

    /** A limit in force, with the [failure] of a request under it. */
    class Limit(val failure: ClientFailure)

    /** The quarantine in force, as a limit failing with [code]; null without one. */
    @JvmStatic
    fun lookup(code: Int): Limit? = Quarantine.until()?.let {
        Limit(ClientFailure(code = code, detailedCode = 130, severity = 71, origin = io.renbeza.client.Tier.REMOTE, message = "quarantined until ${java.util.Date(it)}"))
    }
}

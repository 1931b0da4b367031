package io.renbeza.client.meta

/**
 * The timing of one invocation of callback [id] in the context [name]: [created] when it was
 * scheduled and [recorded] when it ended, on [thread]; [warn] flags it as too slow. Stats order by
 * creation, then by callback id.
 */
open class CallbackStat(
    val name: String,
    val id: Int,
    val created: Long,
    val recorded: Long,
    val thread: Thread,
    val warn: Boolean,
) : Comparable<CallbackStat> {

    /** The ms from creation to recording. */
    val time: Long
        get() = recorded - created

    override fun compareTo(other: CallbackStat): Int = compareValuesBy(this, other, CallbackStat::created, CallbackStat::id)

    override fun toString(): String = "$name#$id: ${time}ms on $thread${if (warn) "!" else ""}"

    /** The thread a callback ran on; [unexpected] when it was not the one expected, [main] for the main thread. */
    data class Thread(val id: Long, val name: String, val unexpected: Boolean, val main: Boolean)

}

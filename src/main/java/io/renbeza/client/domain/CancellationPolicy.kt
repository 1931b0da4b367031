package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import java.util.concurrent.TimeUnit

/**
 * A policy on how and until when a transaction may be cancelled.
 */
public interface CancellationPolicy : Policy  {

    /**
     * The latest time of day to attempt a cancellation, if any.
     */
    public val deadline: Deadline?

    /**
     * The interval to use together with the [deadline], if any.
     */
    public val interval: Long?

    /**
     * The latest compatibility of this policy, if any.
     */
    public val latest: ClientCompatibility?

    /**
     * The timestamp of the deadline for the current time.
     * Note that this value depends on the **current** time (see [deadlineAt]), so for a specific time use that one.
     */
    public fun deadlineAt(): Long {
        // Reads the clock on every call, so two calls can differ. Pass a fixed time for repeatable
        // results.
        return deadlineAt(System.currentTimeMillis())
    }

    /**
     * The timestamp of the deadline for the specific [time].
     */
    public fun deadlineAt(time: Long): Long

    /**
     * The remaining time in milliseconds, given that the current time is *now*, and the transaction was created at [transactionDate].
     */
    public fun remainingTime(transactionDate: Long): Long {
        // Kotlin prefers this overload to the defaulted one, so one-argument calls land here and
        // forward with now in milliseconds.
        return remainingTime(transactionDate, System.currentTimeMillis())
    }

    /**
     * The remaining time in milliseconds, given that the current time is [time],
     * and the transaction was created at [transactionDate].
     */
    public fun remainingTime(transactionDate: Long, time: Long): Long {
        // Two-argument calls resolve here rather than to the defaulted form, and always use
        // milliseconds.
        return remainingTime(transactionDate, time, TimeUnit.MILLISECONDS)
    }

    /**
     * The remaining time in [TimeUnit] [unit], given that the current time is [time], and the transaction was created at [transactionDate].
     */
    public fun remainingTime(
        transactionDate: Long,
        time: Long = System.currentTimeMillis(),
        unit: TimeUnit = TimeUnit.MILLISECONDS
    ): Long

    /**
     * The remaining time in [TimeUnit] [unit], given that the current time is *now*, and the transaction was created at [transactionDate].
     */
    public fun remainingTime(transactionDate: Long, unit: TimeUnit): Long {
        // Uses the current time, so the result shrinks between calls for the same transactionDate.
        return remainingTime(transactionDate, System.currentTimeMillis(), unit)
    }

    override fun hashCode(): Int
    override fun equals(other: Any?): Boolean
    override fun toString(): String

    /**
     * An hour-minute pair that indicates a time within a day.
     */
    public interface Deadline : Comparable<Deadline> {
        /**
         * Together with minute, this only gives a time within a day; deadlineAt supplies the date.
         */
        public val hour: Int
        public val minute: Int
        override fun toString(): String
    }
}

package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.PaymentProcessor
import java.util.Calendar
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * A transaction can be cancelled for [interval] milliseconds after it was made, and no later than
 * the daily [deadline] following it; without either, the window never closes.
 */
class CancellationPolicyImpl(
    override val processor: PaymentProcessor? = null,
    override val deadline: CancellationPolicy.Deadline? = null,
    override val interval: Long? = null,
    override val latest: ClientCompatibility? = null,
    override val derived: Boolean
) : CancellationPolicy {

    /**
     * The first deadline at or after [time] in the device time zone, or Long.MAX_VALUE without a
     * deadline. Example: deadline 23:30 and time 22:00 give 23:30 that day; time 23:45 gives
     * 23:30 the next day.
     */
    override fun deadlineAt(time: Long): Long {
        val deadline = deadline ?: return Long.MAX_VALUE
        val calendar = Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, deadline.hour)
            set(Calendar.MINUTE, deadline.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (calendar.timeInMillis < time) calendar.add(Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis
    }

    /**
     * Time left at [time] to cancel a transaction made at [transactionDate]: 0 once the window has
     * closed, Long.MAX_VALUE when it never closes.
     */
    override fun remainingTime(transactionDate: Long, time: Long, unit: TimeUnit): Long {
        val end = minOf(interval?.let { transactionDate + it } ?: Long.MAX_VALUE, deadlineAt(transactionDate))
        if (end == Long.MAX_VALUE) return Long.MAX_VALUE
        return unit.convert((end - time).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    override fun equals(other: Any?): Boolean = when {
        other !is CancellationPolicyImpl -> false
        this === other -> true
        else -> processor == other.processor && deadline == other.deadline && interval == other.interval &&
                latest == other.latest && derived == other.derived
    }

    override fun hashCode(): Int = Objects.hash(processor, deadline, interval, latest, derived)

    /** For example "5m<23:30:FULL*"; a trailing "*" marks a derived policy. */
    override fun toString(): String =
        "${interval?.let { "${TimeUnit.MILLISECONDS.toMinutes(it)}m" } ?: "-"}<${deadline ?: "-"}:${latest ?: "unknown"}${if (derived) "*" else ""}"

}

@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.content.Intent

import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats

import java.util.concurrent.TimeUnit

/** Returns the matching [CancellationPolicy] for this processed request, or null if none apply. */
internal fun Processed.matchingPolicy(
    cancellationPolicy: CancellationPolicy?
): CancellationPolicy? {
    // A request without a processor never matches, even when the policy names no processor.
    processor?.takeIf {
        // A policy with no processor applies to any processor. A null policy also passes this
        // check, but the function then returns null anyway.
        cancellationPolicy?.processor == null ||
        cancellationPolicy.processor == it
    }?.let {
        // Because let is inline, this returns from matchingPolicy itself, not just from the
        // lambda.
        return cancellationPolicy
    }

    // Reached when the request has no processor or when the policy names a different one.
    return null
}

/** Request ID. */
public operator fun Processed.component1(): String =
    requestId

/** Transaction request ID. */
public operator fun Processed.component2(): String? =
    transactionRequestId

/** Request code. */
public operator fun Processed.component3(): Long? =
    requestCode

/** Request state. */
public operator fun Processed.component4(): RequestState =
    state

/** Associated failure if any. */
public operator fun Processed.component5(): Failure? =
    failure

/** Request action. */
public operator fun Processed.component6(): Class<out Action<*>> =
    action

/** Callback wait stats. */
public operator fun Processed.component7(): CallbackStats =
    waitStats

/** Callback execution stats. */
public operator fun Processed.component8(): CallbackStats =
    execStats

/** Callback response stats. */
public operator fun Processed.component9(): CallbackStats =
    respStats

/** Whether this request can still be cancelled. */
public operator fun Processed.component10(): Boolean =
    cancellable

/**
 * Returns the deadline of the matching [cancellationPolicy] for this processed request, if any.
 */
fun Processed?.deadlineAt(
    cancellationPolicy: CancellationPolicy?
): Long? =
    this
        ?.matchingPolicy(cancellationPolicy)
        ?.deadlineAt(completed)

/**
 * Returns the remaining time (to deadline) for this processed request, using [cancellationPolicy]
 * to determine the deadline.
 */
fun Processed?.remainingTime(
    cancellationPolicy: CancellationPolicy?,
    time: Long = System.currentTimeMillis(),
    unit: TimeUnit = TimeUnit.MILLISECONDS,
): Long? =
    this
        ?.matchingPolicy(cancellationPolicy)
        ?.remainingTime(completed, time, unit)

/** Returns the stats for the given [name]: "wait", "exec" or "resp". */
@Suppress("NOTHING_TO_INLINE")
public inline operator fun Processed.get(name: String): CallbackStats =
    when (name) {
        "wait" ->
            waitStats
        "exec" ->
            execStats
        "resp" ->
            respStats
        else ->
            throw IllegalArgumentException("!$name")
    }

/** Returns all stats for the given callback ID, regardless of context, sorted. */
operator fun Processed.get(
    callbackId: Int
): MutableList<CallbackStat> =
    mutableListOf<CallbackStat>().apply {
        // Entries from all three contexts go into one list without removing duplicates. Afterwards
        // they are ordered by CallbackStat's natural ordering, not grouped by context.
        addAll(waitStats[callbackId])
        addAll(execStats[callbackId])
        addAll(respStats[callbackId])
        sort()
    }

/**
 * Returns the request processed result for the request ID held by this [Intent], if any.
 */
@JvmOverloads
public fun Requests.processed(
    intent: Intent?,
    maxAge: Long = 2,
    unit: TimeUnit = TimeUnit.MINUTES
): Processed? =
    processed(intent?.let { Request.Extras.getString(it, "RENBEZA_REQUEST_ID", maxAge, unit) })

/** Returns the request processed result for this [Request] */
public fun Requests.processed(request: Request?): Processed? =
    processed(request?.id)

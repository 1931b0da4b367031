package io.renbeza.client

import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.CallbackStats

/**
 * Represents a finished request.
 */
interface Processed : Output {

    /** The original requestCode. */
    val requestCode: Long?

    /** The request identifier. */
    val requestId: String

    /** The state at point of completion. */
    val state: RequestState

    /** The optional POS (transaction) request identifier. */
    val transactionRequestId: String?

    /** The duration of the request, or null. */
    val duration: Long?

    /** The total duration of the request, or null. */
    val durationTotal: Long?

    /** The request work type. */
    val action: Class<out Action<*>>

    /** The associated payment processor, or null if none. */
    val processor: PaymentProcessor?

    /** The request completion time. */
    val completed: Long

    /**
     * When true, cancellable() returns transactionRequestId; otherwise it returns null.
     */
    val cancellable: Boolean

    /** The failure of the request, or null. */
    val failure: Failure?

    /** Accumulated stats of waiting callbacks. */
    val waitStats: CallbackStats

    /** Accumulated stats of executing actions. */
    val execStats: CallbackStats

    /** Accumulated stats of responding callbacks. */
    val respStats: CallbackStats

    /** @return the transaction request identifier if cancellable, otherwise null */
    fun cancellable(): String? = if (cancellable) transactionRequestId else null

    /**
     * Redeclared without a body, so Output's default of true does not apply. Each implementation
     * must state whether it is immutable.
     */
    override fun immutable(): Boolean

    /**
     * Abstract, so every Processed must render itself for each OutputType it supports.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}

/*
 * Exposes a finished request as Processed through getters that read on each access rather than
 * storing values, so each one reflects the record and its request when read. State, failure and
 * completion time come from the record; ids, timings, stats and the action type come from its
 * request.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.textOutput
import io.renbeza.client.Failure
import io.renbeza.client.OutputType
import io.renbeza.client.Processed
import io.renbeza.client.RequestState
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.CallbackStats

/**
 * A finished request, as read from its last [record].
 */
class ProcessedRequest(val record: ActionRecord<*>) : Processed {

    /**
     * Every property based on the request reads through this getter.
     */
    private val request: ManagedRequest get() = record.request

    override val requestCode: Long? get() = request.requestCode

    override val requestId: String get() = request.id

    override val state: RequestState get() = record.state

    override val transactionRequestId: String? get() = request.transactionRequestId

    override val duration: Long? get() = request.duration

    override val durationTotal: Long? get() = request.totalDuration()

    override val action: Class<out Action<*>> get() = request.actionInfo.type

    override val processor: PaymentProcessor? get() = request.usage.processor

    override val completed: Long get() = record.stamp()

    /**
     * Only a manager that is a RequestSupport can answer, judged at the current time; any other
     * manager gives false.
     */
    override val cancellable: Boolean get() = (request.manager as? RequestSupport)?.isCancellable(this, System.currentTimeMillis()) == true

    override val failure: Failure? get() = record.failure()

    override val waitStats: CallbackStats get() = request.waitStats

    override val execStats: CallbackStats get() = request.execStats

    override val respStats: CallbackStats get() = request.respStats

    fun descriptor(): ActionDescriptor<*> = request.actionInfo

    override fun immutable(): Boolean = true

    /**
     * Every output type gets the same toString text; alternate, index, logLevel and tag are
     * ignored.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())

    /**
     * A null failure leaves the last part empty.
     */
    override fun toString(): String = "Processed[$requestId; $state; ${failure ?: ""}]"
}

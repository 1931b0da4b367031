package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.RequestState

/**
 * The state of a request as recorded for its id: each state update replaces the record with a
 * new one. A record may carry an [observer], which is told whenever an activity is resumed again.
 */
class ActionRecord<A : Action<*>>(
    val request: ManagedRequest,
    val state: RequestState,
    /** The result, or the failure, the request ended with. */
    val outcome: Any? = null,
    private val stamp: Long = System.currentTimeMillis(),
) {

    private var callbacks: Set<Int>? = null

    private var observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null

    private var deadline: Long? = null

    val lastState: RequestState get() = state

    val finalState: RequestState get() = state

    fun requestId(): String = request.id

    fun state(): RequestState = state

    fun currentState(): RequestState = state

    /** The failure the request ended with, or null. */
    fun failure(): ClientFailure? = outcome as? ClientFailure

    fun invocation(): ActionInvocation<*> = request.info

    fun stamp(): Long = stamp

    fun callbacks(): Set<Int>? = callbacks

    fun setCallbacks(callbacks: Set<Int>?) {
        this.callbacks = callbacks
    }

    /** Whether a final record is dropped rather than kept: chunks are. */
    fun isTransient(): Boolean = request.chunked

    fun lifecycle(): ActionRecord<A> = this

    /** Lets [observer] hear, now and whenever an activity of [notifier] resumes before [deadline], whether one is resumed. */
    fun observe(observer: (Boolean, Boolean, Boolean) -> Boolean, notifier: ActivityTracker, deadline: Long?) {
        this.observer = observer
        this.deadline = deadline?.takeIf { it > 0L }?.let { stamp + it }
        notify(notifier)
        if (this.observer != null) notifier.watch(this)
    }

    /** Whether an observer still waits to be told. */
    fun isObserved(): Boolean = observer != null

    /**
     * Tells the observer whether an activity is resumed, or that its deadline passed; it is
     * released once it answers true.
     */
    fun notify(notifier: ActivityTracker): Boolean {
        val current = observer ?: return false
        val expired = deadline?.let { System.currentTimeMillis() > it } == true
        val done = current(notifier.isResumed() == true, expired, state.final)
        if (done || expired) observer = null
        return done
    }

    /** Detaches the observer of this replaced record, telling it first when [emit]. */
    fun release(notifier: ActivityTracker, emit: Boolean): ActionRecord<A> {
        if (emit) notify(notifier)
        observer = null
        return this
    }

    /** Disposes the request of this evicted record. */
    fun dispose(tracker: ActivityTracker) {
        release(tracker, false)
        request.dispose(true)
    }

    override fun toString(): String = "${request.id}: $state"
}

package io.renbeza.client.meta.dispatch

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.bundle.ActionCache
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.util.ClientInfo
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.schedule
import io.renbeza.client.meta.util.toDebugString
import java.util.SortedSet
import java.util.concurrent.locks.ReentrantLock

abstract class RequestDispatcher<A : Action<*>>(

    val client: ClientContext,
    final override val name: String,
    val requests: RecordStore<A>,
    val monitor: Synchronizer,
    override val log: DelegatingLogger

) : Manager<A>, ActionSink<A>, Labeled, DispatchListener {
    val lazyCache: Lazy<ActionCache<A>> = lazy { createCache() }

    abstract fun actionClass(action: A): Class<out A>?

    abstract fun createCache(): ActionCache<A>

    abstract fun handlerKey(request: ManagedRequest): String?

    fun updateRequestState(
        request: ManagedRequest,
        state: RequestState,
        data: Any? = null,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)?,
        deadline: Long? = null
    ): ActionRecord<out A> {
        // A request already in a final state keeps that state, but the update below is still
        // applied and its record returned.
        if (!request.state.final) {
            request.state = state

            // Keeps the count of requests currently processing in step with the state changes.
            if (request.isTracked(true)) {
                if (state == RequestState.PROCESSING) {
                    val counter = requests.processingCounter()
                    counter.count = counter.count + 1
                } else if (state.final && state != RequestState.NOT_PROCESSED) {
                    val counter = requests.processingCounter()
                    counter.count = (requests.processingCounter().count - 1).coerceAtLeast(0)
                }
            }

            // Duration is set only once, on the first complete state. For example, processed at
            // 1000 and completed at 1250 gives 250 ms.
            if (state.complete && request.duration == null) {
                request.processed?.let { processed ->
                    request.duration = System.currentTimeMillis() - processed.toLong()
                }
            }
        }

        val (current, previous) = applyUpdate(RequestUpdates.of(request, data), observer, deadline)

        // This runs only on the first update that reports a change, where the current record
        // changed and the previous one did not. Later updates neither re-lock options nor re-run
        // the hook.
        if (RequestUpdates.changed(current) && !RequestUpdates.changed(previous)) {
            if (request.locksOptions()) {
                request.options.lockFields(2)
            }

            val hook = request.actionInfo.hooks().updateHook()
            val log = log

            if (hook != null) {
                // A failing hook is reported and swallowed, so the state update still returns its
                // record.
                try {
                    hook(request)
                } catch (e: Throwable) {
                    log.report(5, e, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", arrayOf(e.toString()))
                }
            }
        }

        return current
    }

    fun primeRequestOptions(request: ManagedRequest) {
        val options = request.options
        request.definition.optionsPrimer?.invoke(options)

        val clientOptions = client.clientOptions

        // The fallback order is request options, then client options, then the tracked current
        // activity. activityResumable is set only in the last case.
        options.activityToResume = options.activityToResume ?: clientOptions.activityToResume ?: run {
            client.clientManager.activityTracker().currentActivity().also { options.activityResumable = it != null }
        }

        // The token defaults to the request code as a string.
        if (options.token == null && request.requestCode != null) {
            options.token = request.requestCode.toString()
        }

        if (options.resumedDeadline == null) {
            options.resumedDeadline = clientOptions.resumedDeadline
        }
        // Each setting falls back from request options to client options and then to a fixed
        // default. Compatibility defaults to FULL and supportability to PARTIAL.
        if (options.compatibility == null) {
            options.compatibility = clientOptions.compatibility
        }
        if (options.compatibility == null) {
            options.compatibility = ClientCompatibility.FULL
        }
        if (options.supportability == null) {
            options.supportability = clientOptions.supportability
        }
        if (options.supportability == null) {
            options.supportability = ClientCompatibility.PARTIAL
        }

        // switchBackTimeout is kept only for requests that must remain in the background.
        // Otherwise it is cleared, even if the caller set it.
        if (request.mustRemainInBackground) {
            if (options.switchBackTimeout == null) {
                options.switchBackTimeout = client.clientOptions.switchBackTimeout
            }
        } else {
            options.switchBackTimeout = null
        }

        // This runs only after every default is filled in, so the primed values are the ones that
        // get locked.
        options.lockFields(1)

        if (log.isEnabled(3)) {
            // If formatting throws, the log line is dropped instead of failing the priming.
            val message: LogMessage? = try {
                log.formatMessage("Request options primed: %s -> %s", arrayOf(options, request))
            } catch (e: Throwable) {
                null
            }
            if (message is LogMessage) {
                log.write(log.tag(), 3, message)
            } else if (message != null) {
                log.writeFormatted(log.tag(), 3, message, arrayOf())
            }
        }
    }

    @CallSuper
    @WorkerThread
    open fun handleCallbackMessage(
        request: ManagedRequest,
        message: Envelope,
        data: Any?,
        callback: (
            ManagedRequest,
            Envelope,
            unlockedData: Any?,
            result: Any?,
            askString: Any?,
            failure: ClientFailure?,
            complete: Boolean
        ) -> Unit
    ): Boolean? {
        val info = request.actionInfo
        val messageId = message.id

        // A handled processing message is reported as not complete. A null payload is passed on as
        // true.
        if (request.action is ProcessingAction && messageId.code == KeyRegistry.processingId().code) {
            if (info.handle(request, messageId, data) == true) {
                notifyProcessing(request, data.toString())
                callback(request, message, data ?: true, null, null, null, false)
                return true
            }
        }

        if (request.action is ProcessingAction && messageId.code == KeyRegistry.completionId().code) {
            if (info.handle(request, messageId, data) == true) {
                // The retry check, the removal of the pending entry, completion and the callback
                // all run under the monitor lock. If canRetry rejects the request, the result is
                // null, but the callback is still invoked.
                val completed: Boolean? = synchronized(monitor.lock()) {
                    val result: Boolean? = if (canRetry(request, data)) {
                        info.removePending(messageId)
                        complete(request, data)
                        true
                    } else {
                        null
                    }
                    callback(request, message, true, null, null, null, false)
                    result
                }
                return completed
            }
        }

        // Any other message id, or a message the action info did not handle, is answered with a
        // remote failure, and the method returns false.
        val failure = ClientFailure(
            causeCode = 470,
            causeSubCode = 5011,
            tier = Tier.REMOTE,
            message = "unexpected message callback: $messageId"
        )
        callback(request, message, null, null, null, failure, false)

        return false
    }

    /**
     * An SDK below 26 fails with sub-code 1, and a target SDK below 23 fails with sub-code 2. A
     * minimum SDK below 23 only logs a warning. The failure state is the validation value plus 70,
     * so 3 gives 73.
     */
    fun checkAndroidVersion(validation: Int): ClientFailure? {
        val descriptor = client.clientManager.descriptor
        val pair: Pair<Int, String>

        if (descriptor.sdkInt < 26) {
            pair = Pair(1, "api: ${descriptor.sdkInt} < 26")
        } else {
            if (descriptor.targetSdk >= 23) {
                val minSdk = descriptor.minSdk
                val clientLog = client.log
                val belowMinimum = minSdk != null && minSdk < 23

                if (clientLog != null && belowMinimum && clientLog.isEnabled(5)) {
                    val message: LogMessage? = try {
                        clientLog.format("Unexpected Android minimum api: %s < %s", arrayOf(minSdk, 23))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        clientLog.write(clientLog.tag(), 5, message)
                    } else if (message != null) {
                        clientLog.writeFormatted(clientLog.tag(), 5, message, arrayOf())
                    }
                }
                return null
            }
            pair = Pair(2, "api target: ${descriptor.targetSdk} < 23")
        }

        val (subCode, reason) = pair

        return ClientFailure(
            causeCode = 10,
            causeSubCode = subCode,
            state = validation + 70,
            message = "invalid Android $reason"
        )
    }

    fun logRequestStats(request: ManagedRequest) {
        val statsOptions = client.clientOptions.statsOptions
        // A negative configured limit is clamped to 0. Without a configured limit, the request's
        // obtain timeout is used.
        val durationLimit: Long? = statsOptions?.durationTotalLimit?.coerceAtLeast(0L)
            ?: stateOf(request)?.obtainTimeout

        val handler = request.handler?.toString()

        // The request is marked dispatched before its processed entry is looked up.
        request.markDispatched()

        val processed = processed(request.id)

        val failure = processed?.failure as? ClientFailure
        failure?.value = null

        val result = processed as? ResultProcessed
        val totalDuration = request.totalDuration() ?: 0L

        // Callback stats are collected only when the client lists at least one callback id.
        // Duplicate ids collapse in the sorted set.
        val statIds: SortedSet<Int>? = statsOptions?.callbackIds
            ?.takeIf { it.isNotEmpty() }
            ?.toSortedSet()

        val callbackStats: ArrayList<CallbackStat>? = if (statIds == null) null else ArrayList()

        // Without a limit the stats are always logged as exceeded.
        var exceeded = !(durationLimit != null && totalDuration <= durationLimit)
        for (stage in RequestStages.stages()) {
            // logCallbackStats is placed first so it runs for every stage. Writing exceeded first
            // would short-circuit the call once a stage had exceeded.
            exceeded = logCallbackStats(request, request.getStats(stage), handler, statIds, callbackStats) || exceeded
        }

        val diagnosticLog = client.diagnosticLog()
        // The summary is logged at level 5 when the limit is exceeded and at level 4 otherwise.
        val level = if (exceeded) 5 else 4

        if (diagnosticLog != null && diagnosticLog.isEnabled(level)) {
            val message: LogMessage? = try {
                val created = ClientInfo.formatTime(request.created)
                val processedAt = request.processed
                diagnosticLog.formatMessage(
                    "Request stats: (created, processed, duration, duration-total, duration-obtain, state) = (%s, %s, %dms, %dms, %dms, %s) => %s",
                    arrayOf(
                        created,
                        processedAt?.let { ClientInfo.formatTime(it.toLong()) },
                        request.duration ?: 0L,
                        totalDuration,
                        request.obtainDuration() ?: 0L,
                        request.state,
                        result?.result(),
                        request
                    )
                )
            } catch (e: Throwable) {
                null
            }
            if (message is LogMessage) {
                diagnosticLog.write(diagnosticLog.tag(), level, message)
            } else if (message != null) {
                diagnosticLog.writeFormatted(diagnosticLog.tag(), level, message, arrayOf())
            }
        }

        if (statIds != null && callbackStats != null) {
            if (diagnosticLog != null && diagnosticLog.isEnabled(4)) {
                val message: LogMessage? = try {
                    diagnosticLog.formatMessage(
                        "Callback stat ids monitored: %s",
                        arrayOf(statIds.map { StatIds.describe(it, true) })
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    diagnosticLog.write(diagnosticLog.tag(), 4, message)
                } else if (message != null) {
                    diagnosticLog.writeFormatted(diagnosticLog.tag(), 4, message, arrayOf())
                }
            }

            // Stats are sorted before numbering, and numbers start at 1.
            callbackStats.sort()

            for ((index, stat) in callbackStats.withIndex()) {
                val count = index + 1
                val statLevel = if (stat.warn) 5 else 4

                if (diagnosticLog != null && diagnosticLog.isEnabled(statLevel)) {
                    val message: LogMessage? = try {
                        diagnosticLog.formatMessage("Callback %s stat #%d: %s", arrayOf(stat.name, count, stat))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        diagnosticLog.write(diagnosticLog.tag(), statLevel, message)
                    } else if (message != null) {
                        diagnosticLog.writeFormatted(diagnosticLog.tag(), statLevel, message, arrayOf())
                    }
                }
                // Each id that produced a stat is removed, so the ids left over are the monitored
                // callbacks that were never invoked.
                statIds.remove(stat.id)
            }

            if (statIds.isNotEmpty() && diagnosticLog != null && diagnosticLog.isEnabled(4)) {
                val message: LogMessage? = try {
                    diagnosticLog.formatMessage(
                        "Callback stat ids monitored not invoked: %s",
                        arrayOf(statIds.map { StatIds.describe(it, true) })
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    diagnosticLog.write(diagnosticLog.tag(), 4, message)
                } else if (message != null) {
                    diagnosticLog.writeFormatted(diagnosticLog.tag(), 4, message, arrayOf())
                }
            }
        }
    }

    /**
     * A forced finish is done only when the request is null or not yet final, and the check is
     * made under the monitor lock.
     */
    fun dispatchFailure(request: ManagedRequest?, failure: Any) {
        request.dispatchCallback(110) {
            synchronized(monitor.lock()) {
                val state = request?.state
                if (state == null || !state.final) {
                    finish(request, result = failure, forced = true)
                }
            }
        }
    }

    override val processing: Boolean
        get() = requests.processing

    override fun records(): List<ActionRecord<out A>> {
        return requests.entries()
    }

    override fun options(request: Request): RequestOptions {
        return request.options
    }

    final override fun process(request: Request): Boolean {
        val synchronizer = monitor
        // A ReentrantLock is handed to ProcessOnLock. Any other lock object is held with
        // synchronized while the block is scheduled.
        val lock = synchronizer.lock() as? ReentrantLock

        return if (lock != null) {
            synchronizer.schedule(handler = null, block = ProcessOnLock(lock, null, this, request))
        } else {
            synchronized(synchronizer.lock()) {
                synchronizer.schedule(handler = null) schedule@{
                    val failure = validateRequest(request)
                    var processing = false

                    if (failure != null) {
                        val isFinal = request.state.final
                        // When the request is already final, the failure callback is dispatched
                        // with the flag set to false.
                        request.dispatchCallback(110, !isFinal, action = FailureCallback(this, request, failure, isFinal))
                    } else {
                        val managedRequest = request as ManagedRequest

                        // Capability and rejection checks run only on the first attempt of a
                        // request that is not chunked. Retries and chunks skip them.
                        if (!managedRequest.chunked && managedRequest.attemptIndex == null) {
                            capabilitiesOf(managedRequest)
                            // A request disposed while its capabilities were resolved returns
                            // false without any callback.
                            if (managedRequest.disposed) {
                                return@schedule processing
                            }

                            val rejection = failureFor(managedRequest)
                            if (rejection != null) {
                                managedRequest.dispatchCallback(110, true, action = PendingFailure(this, managedRequest, rejection))
                                return@schedule processing
                            }
                        }

                        // If the cache does not accept the request, it is marked NOT_PROCESSED. A
                        // callback is dispatched only when the request is not chunked.
                        if (lazyCache.value.acquire(managedRequest, ActionCallback(this, managedRequest))) {
                            // A processing watch observes the update only for subscribed requests.
                            val watch = if (managedRequest.subscribedOf()) ProcessingWatch(managedRequest, this) else null
                            // The stamp of the PROCESSING record becomes the request's processed
                            // time, which the duration is later measured from.
                            managedRequest.processed =
                                updateRequestState(managedRequest, RequestState.PROCESSING, observer = watch).stamp()

                            if (log.isEnabled(4)) {
                                val message: LogMessage? = try {
                                    log.formatMessage("Request processing: %s", arrayOf(managedRequest))
                                } catch (e: Throwable) {
                                    null
                                }
                                if (message is LogMessage) {
                                    log.write(log.tag(), 4, message)
                                } else if (message != null) {
                                    log.writeFormatted(log.tag(), 4, message, arrayOf())
                                }
                            }
                            processing = true
                        } else {
                            managedRequest.processed = transitionHandled(managedRequest, RequestState.NOT_PROCESSED).stamp()

                            if (!managedRequest.chunked) {
                                managedRequest.dispatchCallback(350, action = NotProcessedDelivery(this, managedRequest))
                            }
                        }
                    }
                    processing
                }
            }
        }
    }

    @AnyThread
    override fun processed(requestId: String?): Processed? {
        return requests.processed(requestId)
    }

    @AnyThread
    override fun processed(): List<Processed> {
        return requests.processed()
    }

    final override fun requestFor(
        action: A,
        requestCode: Long?,
        callback: RequestHandlerOnRequest
    ): Boolean {
        return submit(action, 100, requestCode, callback, null)
    }

    @AnyThread
    override fun requested(requestId: String): Request? {
        return requests.requested(requestId)
    }

    @AnyThread
    override fun requested(): List<Request> {
        return requests.requested()
    }

    final override fun toString(): String {
        return toDebugString(arrayOf(priority(), requests))
    }
}

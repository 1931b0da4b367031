/*
 * Drives the lifecycle of requests for one kind of action: it validates and submits actions into a
 * lazily built queue, moves requests through states kept in the record store's index, and runs
 * each lifecycle callback (request, options, processing, success, failure, abort, final) while
 * recording timing stats on the request and on the handler thread. Most changes to shared state
 * run under the store's monitor, held through ReentrantLock.withLock when the lock is one and
 * through synchronized otherwise, with guarded wrapped around both. A submission goes through
 * submitRequestWithCallback, validateAction and the queue to dispatchRequest or dispatch. process
 * validates, primes options and acquires a queue slot. Remote messages come back through
 * dispatchMessage and handleMessage to complete, and applyResult turns the outcome into a success
 * or failure dispatch that ends in dispatchFinal, which disposes the request and logs its stats.
 */
package io.renbeza.client.meta.dispatch

import android.content.Intent
import android.os.Handler
import android.os.PersistableBundle
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.blocking
import io.renbeza.client.failure
import io.renbeza.client.hasFailureCode
import io.renbeza.client.languageOrNull
import io.renbeza.client.process
import io.renbeza.client.supportedLanguages
import io.renbeza.client.ActionDelegate
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.FailureHandler
import io.renbeza.client.Handled
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Failure
import io.renbeza.client.Processed
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.requestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.bundle.ProtocolVersions
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.keys.BundleKeys
import io.renbeza.client.meta.log.formatTime
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.BundleAccess
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.util.ClockSkew
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.Disposal
import io.renbeza.client.meta.util.isPrimitiveType

import io.renbeza.client.meta.util.runNamed
import io.renbeza.client.meta.util.safely
import io.renbeza.client.meta.util.ObjectFormatter

import java.util.Locale
import java.util.SortedSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.sign

/**
 * Dispatches requests of one kind of action: submits them, runs their callbacks on the current
 * dispatch context, records per-callback stats on the request and handler, and answers remote
 * callbacks by looking up stored requests.
 *
 * @param requests the request recording store.
 */
abstract class RequestDispatcher<A : Action<*>>(
    @JvmField val requests: RecordStore<A>
) : Manager<A>, ActionSink<A>, Labeled, DispatchListener {

    /**
     * Taken from the record store and used as the tag of this dispatcher's logger, so log lines
     * and store share one name; final, so a subclass cannot make the two diverge.
     */
    final override val name: String = requests.name

    /** Convenience accessor. */
    override val client: Client2 = requests.client

    /** Sync monitor. */
    val monitor: Synchronizer = requests.monitor

    /** Logger reference. */
    override val log: DelegatingLogger = client.log.withTag(name)

    /** Activity policy. */
    val activityPolicy: ActivityPolicy = ActivityPolicy(client.clientOptions.application)

    /** Lazily created via [createCache]. */
    val lazyCache: Lazy<RequestQueue<A>> = lazy { createCache() }

    /** The priority applied to requests for this dispatcher: the variant of its message ids. */
    abstract val priority: Int

    /**
     * How many requests may process at once: a request and one it starts while processing, as a
     * configure looks up the store it was given by reference.
     */
    open val concurrencyLimit: Int get() = 2

    /**
     * Returns the constructor's store itself, the same store whose monitor guards the state
     * changes made here.
     */
    override fun recordStore(): RecordStore<A> = requests

    /**
     * Builds the queue on first access through createCache, which subclasses may override;
     * disposeRequests and updateRequestState test lazyCache.isInitialized() first, so they never
     * create the queue just to release or dispose.
     */
    fun queue(): RequestQueue<A> = lazyCache.value

    /** Registered handlers, keyed by action class and flag. */
    val handlers: ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionDescriptor<*>> = ConcurrentHashMap(8, 1.0F)

    /**
     * Entry point for submission, dispatches the request.
     *
     * Returns the request only when the process is blocking and the submission succeeded, otherwise null.
     */
    @WorkerThread
    @Suppress("UNCHECKED_CAST")
    fun submitAction(
        action: ActionHolder<*>,
        requestCode: Long?,
        process: Action.Caller.Process?,
        timeout: Long,
        options: RequestHandlerOnRequestOptions?
    ): Request? {
        // Resolved first, through the Action overload, because both nesting checks below compare
        // the current thread with this handler's looper.
        val handler = resolveHandler(action as Action<*>)
        // Whether the caller waits below for its request; the nesting checks, the acceptance check
        // inside the callback and the final await all apply only when this is true.
        val blocking = process.blocking()

        // blocking submission from the handler's own thread is aborted
        val nested = if (blocking) (safely { handler.looper.isCurrentThread } ?: false) else false
        // A blocking caller already on the handler's looper thread would wait on the thread that
        // has to run the submission callback, so it gets null at once.
        if (nested) return null

        // Second guard for blocking calls: when the handler is current for Handlers and
        // CallbackRegistry.execute, asked not to wait, yields null for a handler whose looper
        // thread is alive, the submission is dropped with null.
        if (blocking && Handlers.isCurrent(handler) &&
            CallbackRegistry.execute(wait = false) { handler.takeIf { it.looper.thread.isAlive } } == null
        ) {
            return null
        }

        // Callback code by process: BLOCKING_UNTIL_REQUEST 230, BLOCKING_UNTIL_REQUEST_WITH_PROCESS
        // 220, anything else (null included) 210.
        val code = when (process) {
            Action.Caller.Process.BLOCKING_UNTIL_REQUEST -> 230
            Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS -> 220
            else -> 210
        }

        // Captured before submitting so that a rejected blocking submission can name the thread
        // that waited and for how long in its abort message.
        val thread = Thread.currentThread().name
        val start = System.currentTimeMillis()
        // Filled in from inside the submission callback, so it holds the request only once the
        // queue has handed it over; the blocking path returns whatever it holds after the wait.
        var request: Request? = null
        // The lambda is passed on as the request handler; onSubmitted hands it to dispatchRequest,
        // which calls it as onRequest once the queue has created the request.
        if (submitRequest(action as A, code, requestCode) { element ->
                request = element
                // A non-blocking submission is always accepted; a blocking one only while the
                // caller is still waiting on the action, read under the action's lock so the read
                // does not interleave with the wait's end.
                var accepted = true
                if (blocking) {
                    withLock(action.lock) { accepted = action.isAwaiting }
                }
                if (accepted) {
                    // The caller's options hook sees the request and its options before processing
                    // starts.
                    options?.onRequestOptions(element, element.options)
                    // The process extension decides whether this submission also starts
                    // processing; the callback code chosen above plays no part in it.
                    if (process.process()) {
                        element.process()
                    }
                } else {
                    // TimeUnit.convert truncates, hence the ~ in the message. Example: a caller
                    // that gave up 2500 ms after start is reported as ~2s.
                    val seconds = TimeUnit.SECONDS.convert(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS)
                    (element as ManagedRequest).abortRequest(-1, "request timeout waiting on '$thread' for ~${seconds}s: ${element.id}", true)
                }
            } && blocking
        ) {
            // What await returns is not checked: the request is whatever the callback stored by
            // then, and null if it never ran.
            withLock(action.lock) { action.await(timeout) }
            return request
        }
        // Reached when the queue refused the action or the call is not blocking.
        return null
    }

    /**
     * Invokes the delegate's `onRequestOptions` callback for the request, recording execution stats.
     *
     * Failures raised by the callback are logged and dispatched as request failures.
     *
     * @param request the dispatched request.
     * @param delegate the invoked delegate handler.
     * @param options the associated request options.
     * @return the given options.
     */
    fun dispatchRequestOptions(
        delegate: RequestHandlerOnRequestOptions,
        request: ManagedRequest?,
        options: RequestOptionsImpl?
    ): RequestOptionsImpl? {
        // 310 is the callback id of the options hook; it tags the stats, the named thread and any
        // failure dispatched below.
        val code = 310
        val error = try {
            // Without a request there is nowhere to record stats, so the options go back
            // untouched; this early return sits inside the try but raises nothing.
            if (request == null) return options
            val callbackName = CallbackNames.name(code, true)
            val handler = CallbackRegistry.currentHandler()
            // Nesting is stored in the stats as fresh, and only a call that is not nested adds the
            // '!' suffix to the thread name.
            val nested = CallbackRegistry.isNested(handler)
            val fresh = !nested
            val thread = handler as? ExecThread
            // Without an ExecThread, or with one that wants named threads, the hook runs inside
            // runNamed under the tag '310-<sequence>' and no stats are recorded here; only an
            // ExecThread with naming off runs it inline with stats.
            if (thread == null || thread.threadNaming) {
                // run on a named callback thread instead
                runNamed("$code-${request.sequence}", (thread?.name ?: "renbeza-thread") + (if (!nested) "!" else "")) {
                    delegate.onRequestOptions(request, options ?: request.options)
                }
                // Returns the argument, which is null when the caller passed null, even though the
                // hook received request.options in that case.
                return options
            }

            // A disposed request gets no hook call, at most the level 5 trace further down.
            val disposed = Disposal.isDisposed(request, false)
            if (!disposed) {
                // Marks callback 310 as running on the request while the hook runs; the finally
                // block removes it again whatever the hook does.
                request.activeCallbacks?.add(code)
                val start = System.currentTimeMillis()
                try {
                    delegate.onRequestOptions(request, options ?: request.options)
                } catch (e: Throwable) {
                    // A throw is stored instead of propagated, so the finally block can take it
                    // back with its notify flag and record it in the stats before report decides
                    // what to raise.
                    CallbackRegistry.setFailure(e to false)
                } finally {
                    // Read in finally, so a throwing hook and a clean return both produce exactly
                    // one stats entry, added to both the request and the thread.
                    val (failure, notify) = CallbackRegistry.takeFailure()
                    val stats = ExecStats(code, start, "exec", CallbackRegistry.isCancelled(), fresh, disposed, failure)
                    request.execStats.add(stats)
                    request.activeCallbacks!!.remove(code)
                    thread.execStats.add(stats)
                    // Runs after the stats are stored; if report throws, the outer catch turns the
                    // error into a dispatched failure.
                    CallbackRegistry.report(code, failure, notify)
                }
                return options
            }

            // disposed request: only trace the skipped dispatch
            val tracer = CallbackRegistry.tracer
            // The disposed trace only exists at level 5; with no tracer, or that level off, the
            // skip leaves no trace.
            if (tracer == null || !tracer.isEnabled(5)) return options
            var record: LogMessage? = null
            // Building the record is guarded because the request's toString or the message
            // formatting may throw; a failure leaves record null and nothing is logged.
            try {
                val text = request.toString()
                val id = request.id
                val message = "!dispatch: $callbackName ~ ${id ?: text}"
                val context = CallbackRegistry.client
                record = tracer.message(
                    withClient(IllegalStateException(message, null), context),
                    "Cannot dispatch, disposed: %s ~ %s",
                    callbackName,
                    text
                )
            } catch (e: Throwable) {
            }
            // Both branches log the same record at level 5; the LogMessage test only changes where
            // the method returns.
            if (record is LogMessage) {
                tracer.log(tracer.tag, level = 5, record)
                return options
            }
            if (record != null) {
                tracer.log(tracer.tag, level = 5, record)
            }
            return options
        } catch (e: Throwable) {
            // The try is an expression: every normal path returns from inside it, so only a thrown
            // error reaches the lines below as error.
            e
        }

        // Level 6 log of any error the dispatch itself raised, including one rethrown by report.
        log.log(6, error, "Dispatch request options raised %s: %s -> %s", describeError(error), request, this)
        // A FailureException passes through as it is; anything else is wrapped by handleException
        // with type 'request options' and callback id 310, giving code 310 or 315 with its
        // subcode.
        val failure: Any = (error as? FailureException) ?: handleException(request, "request options", error, code)
        // Resolves to the Request? overload with moveToForeground false and callback id 310; the
        // options are still returned afterwards, so callers of this method never see the error.
        dispatchFailure(request, null, failure, false, code)
        return options
    }

    /**
     * Reads the client manager's flag instead of keeping its own; validate turns it into failure
     * 110 with detailed code 10.
     */
    override val disposed: Boolean get() = client.clientManager.disposed

    /**
     * A request in a final state is never retried. A failure other than 430 is always retryable. A
     * 430 is retryable only once the attempt index reaches 3. Null data counts only for a query,
     * which may end with an empty result.
     */
    fun canRetry(request: ManagedRequest, data: Any?): Boolean {
        // Checked first, so a final request is refused whatever data arrived.
        if (request.requestState.final) {
            return false
        }
        // Example: a ClientFailure with code 430 and attemptIndex 2 is refused, with attemptIndex
        // 3 accepted; a null attemptIndex counts as not reached.
        if (data is ClientFailure) {
            if (!data.hasFailureCode(430)) {
                return true
            }
            val attempt = request.attemptIndex
            if (attempt != null && attempt >= 3) {
                return true
            }
        } else if (data != null || request.info.descriptor.emptyResult) {
            return true
        }
        return false
    }

    /**
     * Only actions exposing asBackgroundAction hear of completion here; the result is split so
     * that a Failure arrives as the failure argument with a null result, and any other value as
     * the result with a null failure.
     */
    fun runInBackground(request: ManagedRequest, result: Any?) {
        val action = request.info.asBackgroundAction
        if (action != null) {
            // Runs under callback id 345 through dispatchCallback, so either at once or posted to
            // the request's handler.
            request.dispatchCallback(345) {
                @Suppress("UNCHECKED_CAST")
                (action as MustRemainInBackground<Any?>).onResult(request, result.takeUnless { it is Failure }, result as? Failure)
            }
        }
    }

    fun trimRequests(requestId: String) {
        // Two separate trims: the ordered index loses at most one entry per call, and byId loses
        // the given request and then CREATED entries beyond 16.
        val index = requests.index
        val order = index.order
        // Only one entry is removed even when order is several over its limit. Example: limit 10
        // and size 12 leaves 11 after this call.
        if (order.size > index.limit) {
            val tracker = client.clientManager.activityTracker
            val iterator = order.keys.iterator()
            if (iterator.hasNext()) {
                // The first key in the map's iteration order is removed, and the removed entry is
                // disposed with the activity tracker.
                order.remove(iterator.next())?.dispose(tracker)
            }
        }
        val byId = index.byId
        // The finished request leaves byId before the size check, so it never counts toward the
        // 16.
        byId.remove(requestId)
        if (byId.size > 16) {
            val iterator = byId.entries.iterator()
            // Only CREATED entries, never started, are purged, in iteration order until 16 remain;
            // if too few are CREATED the map stays above 16. Example: 20 entries of which 2 are
            // CREATED leaves 18.
            while (iterator.hasNext() && byId.size > 16) {
                val value = iterator.next().value
                if (value.requestState == RequestState.CREATED) {
                    iterator.remove()
                    log.log(5, "Purged pending request: %s -> %s", *arrayOf<Any?>(value, this))
                }
            }
        }
    }

    fun complete(request: ManagedRequest, data: Any?) {
        // A ClientFailure is rebuilt through createFailure with the request and the failure's own
        // value as result, so the stored record carries the request's details; other data is
        // stored as it is.
        val result = if (data is ClientFailure) createFailure(data, request, data.value) else data
        // The state becomes COMPLETED before onProcessing hears 'COMPLETED' and before the
        // background action gets the result, so both callbacks see the new state.
        updateRequestState(request, RequestState.COMPLETED, result)
        notifyProcessing(request, "COMPLETED", 340)
        // Receives the rebuilt failure, so MustRemainInBackground.onResult gets it as its failure
        // argument and a null result.
        runInBackground(request, result)
    }

    fun checkCompatibility(request: ManagedRequest): ClientFailure? {
        val options = request.options
        val compatibility = options.compatibility
        // The request's compatibility wins over the client's; only FULL runs validateOptions, and
        // any other value, or null on both, returns null.
        if ((compatibility ?: client.clientOptions.compatibility) == ClientCompatibility.FULL) {
            // validateOptions in this class only logs and returns null, so a failure here can only
            // come from an override.
            return validateOptions(options, request.capabilities)
        }
        return null
    }

    fun finishAll() {
        // Each record passing PendingFilter is ended through transition, which also trims the
        // index: failure code 800 means ABORTED, any other failure FAILED, no failure SUCCEEDED;
        // the record's outcome is kept as data.
        for (record in requests.filter(requests.snapshot(), PendingFilter)) {
            val failure = record.failure()
            val state = if (failure != null) {
                if (failure.code == 800) RequestState.ABORTED else RequestState.FAILED
            } else {
                RequestState.SUCCEEDED
            }
            transition(record.request, state, record.outcome, null, null)
        }
    }

    @AnyThread
    override fun iterator(): Iterator<Processed> = requests.processed().iterator()

    fun logReason(reason: String) {
        // Reasons accumulate on the queue; calling queue() creates it when it does not exist yet.
        queue().reasons.add(reason)
    }

    override fun select(
        predicate: (ActionRecord<out A>, Int, Int) -> Int
    ): ActionSink.Selection<ActionRecord<out A>> =
        requests.filter(requests.snapshot(), predicate)

    fun checkValidation(info: ActionInvocation<*>?, validation: Int): ClientFailure? {
        // Only validation 1, the submission check, of a non-query action consults limit 300; a
        // registered limit fails the submission with its failure, no limit passes.
        if (validation == 1 && info != null && !info.descriptor.query) {
            val limit = LimitRegistry.lookup(300)
            if (limit != null) {
                return limit.failure
            }
        }
        return null
    }

    fun completeIfSucceeded(
        request: ManagedRequest,
        successRecord: Any?,
        result: Any?,
        reason: Any?,
        paymentMethodListenerNotTriggered: Boolean,
    ) {
        // A disposed request gets neither callback.
        if (!request.disposed) {
            // The request's state decides, not the data: only SUCCEEDED leads to dispatchSuccess
            // under callback 100, every other state to a failure under callback 110.
            if (request.requestState == RequestState.SUCCEEDED) {
                request.dispatchCallback(100) {
                    dispatchSuccess(request, successRecord, paymentMethodListenerNotTriggered)
                }
            } else {
                // nowIfDispatching false skips dispatchNow, so the failure is always posted
                // through CallbackRegistry.post.
                request.dispatchCallback(110, false) {
                    // The reason falls back to the record and then to '!<state>', so a failure
                    // always has a reason. Example: a FAILED request with neither gives '!FAILED'.
                    dispatchFailure(request, result, reason ?: successRecord ?: "!${request.requestState}", paymentMethodListenerNotTriggered, 110)
                }
            }
            return
        }
        log
    }

    fun notifyProcessing(request: ManagedRequest, state: String, callbackId: Int) {
        // The status text is updated for every request; only a ProcessingAction hears
        // onProcessing, under the given id, 340 from complete and 330 from a processing message.
        request.updateStatus(state)
        val action = request.info.asProcessingAction
        if (action != null) {
            request.dispatchCallback(callbackId) {
                action.onProcessing(request, state)
            }
        }
    }

    /**
     * Request capabilities first, then the defaults; validateAction and isRetired call it without
     * a request and so always get the defaults.
     */
    fun capabilitiesOf(request: ManagedRequest? = null): Capabilities2? =
        request?.capabilities ?: CapabilitiesHolder.defaults()

    open fun createFailure(reason: Any, request: Request? = null, result: Any? = null, callbackId: Int? = null): ClientFailure {
        val managed = request as? ManagedRequest
        // value is then overwritten with result, null included, and the callback id is set through
        // setCallbackId.
        val failure = ClientFailure.fromRequest(reason, managed)
        failure.value = result
        failure.setCallbackId(callbackId, false)
        return failure
    }

    fun transition(
        request: ManagedRequest,
        state: RequestState?,
        data: Any?,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)?,
        deadline: Long?,
    ): ActionRecord<out A> {
        // A null state keeps the request's current state, which still replaces the record's data;
        // transition is the path that both updates and trims.
        val record = updateRequestState(request, state ?: request.state, data, observer, deadline)
        trimRequests(request.key)
        return record
    }

    fun requestRemoved(
        request: ManagedRequest,
        stats: RequestStats,
        handler: String?,
        callbackIds: Set<Int>?,
        callbackStats: MutableList<CallbackStat>?,
    ): Boolean {
        // Called once per stage by logRequestStats; the returned flag feeds that method's exceeded
        // flag and so its log level.
        val requestLog = client.requestLog()
        // Only the callbacks that run ("exec") can still be active when the request is removed.
        val active = stats.name == "exec" && request.pendingCallbacks.isNotEmpty()
        // Example: an exec stage with callbacks still pending logs at 5, a stage with count 3 and
        // none pending at 3, an empty stage at 2.
        val level = if (active) 5 else if (stats.count > 0) 3 else 2
        if (requestLog != null && requestLog.isEnabled(level)) {
            val message = try {
                requestLog.message(
                    "Request %s callback %s stats: %s -> %s: %s",
                    *arrayOf<Any?>(Entity.POS, stats.requestId, stats, handler, request)
                )
            } catch (e: Throwable) {
                null
            }
            if (message != null) {
                requestLog.log(requestLog.tag, level = level, message)
            }
        }
        // Stats of every monitored id are copied into the shared list whether or not anything was
        // logged above.
        if (callbackIds != null) {
            for (callbackId in callbackIds) {
                callbackStats?.addAll(stats.get(callbackId))
            }
        }
        return active
    }

    fun resolveHandler(request: Request?): Handler {
        val managed = request as? ManagedRequest
        // The handler is cached on the request, so later callbacks of the same request run on the
        // first resolved handler; a request that is not managed gets handlerFor(null), the
        // client's named handler, each time.
        managed?.cachedHandler?.let { return it }
        val handler = handlerFor(managed?.info?.action)
        if (managed != null) {
            managed.cachedHandler = handler
        }
        return handler
    }

    fun failRequest(request: ManagedRequest, failure: ClientFailure) {
        // Applies one failure to each record FailureMatcher selects, choosing the next state from
        // the last one: CREATED becomes NOT_PROCESSED, PROCESSING becomes COMPLETED, NOT_PROCESSED
        // stays, and any other state becomes COMPLETED only when it carries no failure yet.
        for (record in requests.filter(requests.snapshot(), FailureMatcher(request))) {
            val state = when (record.lastState) {
                RequestState.CREATED -> RequestState.NOT_PROCESSED
                RequestState.NOT_PROCESSED -> null
                RequestState.PROCESSING -> RequestState.COMPLETED
                else -> if (record.failure() != null) null else RequestState.COMPLETED
            }
            // A null choice leaves the record alone, so an earlier recorded failure is not
            // replaced.
            if (state != null) {
                transition(record.request, state, failure, null, null)
            }
        }
    }

    fun validateAction(
        info: ActionInvocation<*>?,
        action: Action<*>?,
        compatibility: ClientCompatibility?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.ActionParameter?,
        validateClient: Boolean,
    ): ClientFailure? {
        // Only submission, with validateClient true, checks the Android version; the request path
        // through validateRequest passes false.
        if (validateClient) {
            checkAndroidVersion(validation)?.let { return it }
        }
        checkValidation(info, validation)?.let { return it }

        // Always the default capabilities, since no request is passed to capabilitiesOf here.
        val capabilities = capabilitiesOf()
        val readiness = capabilities?.readiness
        // Lazy so validateAll runs only when every earlier branch of the when below has passed; a
        // pair whose first is null passes.
        val resolved = lazy {
            info?.validateAll(log, validation, callbackArg, callbackParam, capabilities,
                compatibility ?: client.clientOptions.compatibility ?: ClientCompatibility.FULL) ?: EMPTY_PAIR
        }
        // Checks run in order and the first hit wins; each yields (detailed code, detail), and a
        // null code leads to checkInfo at the end.
        val pair: Pair<Int?, Any?> = when {
            info == null ->
                // bit 1 of the delegate's invalid flags marks a broken type invariant
                if (action is ActionDelegate && action.invalid.let { it != 0 && (it and 1) == 1 })
                    Pair(1005, "type invariant broken: $action")
                else
                    Pair(100, "unknown type: $action")
            // The info was made for a different action, named by its type and the action.
            !info.matchesAction(action) ->
                Pair(100, "${info.descriptor.type.simpleName} !~ $action")
            // has to match the action type
            !requests.actionClass().isInstance(action) ->
                Pair(101, action)
            // has to be a supported action
            capabilities?.supportedActions?.get(info.descriptor.key()) == ClientCompatibility.NONE ->
                Pair(150, "!supported: $info")
            // if the action requires authentication, check that the client is authenticated
            readiness != null && validation < 6 && info.descriptor.requiresAuthentication() == true && !readiness.authenticated ->
                Pair(if (validation <= 2) 200 else 201, "!authenticated: $info (${readiness.describe()})")
            // if the action requires configuration, check that it is set
            readiness != null && validation < 6 && (info.descriptor.requiresConfiguration() == true && !readiness.configured
                    || info.descriptor.requiresConfiguration() == null
                    && capabilities != null && capabilities.protocolVersion() >= ProtocolVersions.configurationVersion()
                    && readiness.expired != true && !readiness.configured) ->
                if (readiness.expired == true)
                    // An unspecified requirement (null) only counts when the remote protocol
                    // reaches the configuration version and readiness is not expired, so expired
                    // comes here only through an explicit requirement. Example: validation 2 gives
                    // 220 (later code 2960) when expired and 210 (2950) when not; validation 3 to
                    // 5 give 221 or 211, both code 470.
                    Pair(if (validation <= 2) 220 else 221, "!configuration expired: $info (${readiness.describe()})")
                else
                    Pair(if (validation <= 2) 210 else 211, "!configured: $info (${readiness.describe()})")
            // validateAll's error goes out unchanged; its detail may be a (detail, position) pair,
            // which the mapping below unpacks.
            resolved.value.first != null ->
                resolved.value
            else -> {
                @Suppress("UNCHECKED_CAST")
                val checked = invocationOf(action as A, info.operation, validation)
                if (checked == null) {
                    // No rebuilt invocation counts as an unknown type, 100.
                    Pair(100, null)
                } else {
                    var mismatch: Pair<Int?, Any?>? = null
                    for (i in 0 until info.arguments.size) {
                        val value = checked.arguments[i]
                        val expected = info.arguments[i]
                        // A ClientFailure argument with detailed code 1002 is accepted from
                        // validation 4 up when its severity equals validation + 70. Example: at
                        // validation 5 such a failure of severity 75 passes, one of severity 74 is
                        // compared as usual.
                        mismatch = if (value is ClientFailure && value.detailedCode == 1002 && validation >= 4
                            && value.severity == validation + 70
                        ) {
                            null
                        } else {
                            compareValues(i, expected, value)
                        }
                        if (mismatch != null) {
                            break
                        }
                    }
                    // Only without an argument mismatch do the submission checks run.
                    mismatch ?: run {
                        var detailedCode: Int? = null
                        var detail: Any? = null
                        // The login throttle and the reference check run only at validation 1.
                        if (validation == 1) {
                            var limitFailure: ClientFailure? = null
                            // limit repeated login attempts
                            if (info.descriptor.requiresAuthentication() == null) {
                                // The throttle applies to actions whose authentication requirement
                                // is null, and counts the earlier requests LoginFilter selects.
                                val previous = requests.select(LoginFilter)
                                val attempts = previous.total()
                                if (attempts >= 3) {
                                    val failures = previous.count { it.currentState().failure }
                                    // Example: 3 attempts with no failures, or 9 attempts of any
                                    // kind, trip it; 5 attempts with 3 failures do not, as 5 - 3
                                    // is 2.
                                    if (attempts > 8 || attempts - failures >= 3) {
                                        detailedCode = 280
                                        // Becomes the detail, so the mapping below uses its
                                        // message as the text and attaches it as cause; 280 has no
                                        // mapping of its own and ends as code 310, and its
                                        // severity 200 is kept.
                                        limitFailure = ClientFailure(
                                            code = 310,
                                            detailedCode = 280,
                                            severity = 200,
                                            origin = Tier.LOCAL,
                                            message = "too many login attempts: $attempts/$failures",
                                        )
                                    }
                                }
                            }
                            detail = limitFailure
                            // a required reference has to point at a complete record
                            if (detailedCode == null && !info.skipsReferenceCheck() && info.descriptor.requiresReference()) {
                                val parameter = info.descriptor.parameter(5)
                                if (parameter != null) {
                                    // The parameter's position is turned into a zero-based index
                                    // into the arguments.
                                    val index = parameter.position() - 1
                                    val argument = info.arguments[index]
                                    if (argument is ClientFailure) {
                                        // A failure stored as the reference argument is thrown
                                        // rather than validated, so the submitting caller gets it
                                        // as an exception.
                                        throw failureException(argument)
                                    }
                                    val reference = argument as String?
                                    if (reference != null) {
                                        val record = requests.find(reference)
                                        if (record != null) {
                                            val state = record.currentState()
                                            // A reference to an incomplete record fails with 180,
                                            // mapped to code 500, unless its invocation allows
                                            // incomplete ones; an unknown reference passes.
                                            if (!state.complete && !record.invocation().allowsIncomplete()) {
                                                detailedCode = 180
                                                detail = "!complete: $reference=$state"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Pair(detailedCode, detail)
                    }
                }
            }
        }
        val errorCode = pair.first
        var detail = pair.second
        if (errorCode != null) {
            // A detail that is itself a pair comes from the comparison methods as (message,
            // position); it is split so the position can be appended as '#n'.
            val nested = detail as? Pair<*, *>
            var position: Any? = null
            if (nested != null) {
                position = nested.second
                detail = nested.first
            }
            // Example: 180 becomes 500, 1005 becomes 200, 200 becomes 2900, 1030 lies in
            // 1000..1063 and becomes 320, and 140 falls through to 310.
            val code = when (errorCode) {
                180 -> 500
                150, 151, 152, 153, 1005, 1006, 1007 -> 200
                200 -> 2900
                210 -> 2950
                220 -> 2960
                201, 211, 221 -> 470
                in 1000..1063 -> 320
                else -> 310
            }
            // 140 to 147 are the codes of compareValues, compareArgInfo and checkArgMismatch;
            // they, every code mapped to 320, and 152 are worded as argument errors.
            val usage = errorCode in 140..147
            val isArgument = usage || code == 320 || errorCode == 152
            val failure = detail as? ClientFailure
            if (failure != null) {
                // An existing failure keeps its own method if set. Its message becomes the detail,
                // and it becomes the cause of the new failure returned.
                if (failure.severity == 0) {
                    // An unset severity of 0 takes this validation's level; a set one is kept.
                    failure.severity = validation + 70
                }
                detail = failure.message
            }
            // Example: 140 at validation 5 with position 2 reads 'invalid action callback response
            // argument usage #2: a != b'.
            var text = "invalid action"
            if (isArgument) {
                if (validation >= 4) {
                    text += " callback"
                    if (validation == 5 || validation == 7) {
                        text += " response"
                    }
                }
                text += " argument"
                if (usage) {
                    text += " usage"
                }
                if (position != null) {
                    text += " #$position"
                }
            }
            if (detail != null) {
                text += ": $detail"
            }
            // Severity is validation + 70, so levels 1 to 7 give 71 to 77.
            val result = ClientFailure(code = code, detailedCode = errorCode, severity = validation + 70, message = text)
            if (failure != null) {
                // The earlier failure becomes the cause; the returned failure carries the mapped
                // code.
                return result.attachCause(failure)
            }
            return result
        }
        // Reached only with a non-null info, because a null info always yields 100 or 1005 above.
        return checkInfo(info, validation)
    }

    fun validateRequest(
        request: ManagedRequest?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.ActionParameter?,
    ): ClientFailure? {
        // Request side of validateAction, with the request's own compatibility and no Android
        // version check; a null request validates a null info and fails as an unknown type.
        return validateAction(
            request?.info, request?.info?.action,
            request?.options?.compatibility,
            validation, callbackArg, callbackParam, false
        )
    }

    @CallSuper
    open fun validateOptions(options: RequestOptionsImpl, capabilities: Capabilities2): ClientFailure? {
        // The remote version sets the minimum switch-back timeout: 6000 ms below baseVersion, 3000
        // ms below recentVersion, 1000 ms from then on.
        val version = capabilities.remote.version
        val switchBackTimeout = options.switchBackTimeout
        val baseVersion = PrivilegeDefaults.baseVersion
        // Example: a timeout of 4000 ms counts as too short below baseVersion and passes at
        // recentVersion; a null timeout never counts.
        val timeoutTooShort = if (version < baseVersion) {
            switchBackTimeout != null && switchBackTimeout.toLong() < 6000L
        } else if (version < PrivilegeDefaults.recentVersion) {
            switchBackTimeout != null && switchBackTimeout.toLong() < 3000L
        } else {
            switchBackTimeout != null && switchBackTimeout.toLong() < 1000L
        }
        val unsupportedTimeout = if (timeoutTooShort) 1 else 0
        // The language is only checked from baseVersion on, against the languages the capabilities
        // report.
        val language = if (version >= baseVersion) options.appLocale.languageOrNull() else null
        val unsupportedLanguage =
            if (language != null && !capabilities.supportedLanguages().contains(language)) 1 else 0
        val unsupported = unsupportedTimeout + unsupportedLanguage
        // Unsupported options are only logged at level 5; the method always returns null, so they
        // never fail a request.
        if (unsupported > 0 && log.isEnabled(5)) {
            val message = try {
                log.message("%d unsupported request option(s): %s -> %s", *arrayOf<Any?>(unsupported, version, options))
            } catch (e: Throwable) {
                null
            }
            if (message != null) {
                log.log(log.tag, level = 5, message)
            }
        }
        return null
    }

    /** Resolves the request options to propagate throughout the life of a request. */
    @AnyThread
    fun resolveOptions(request: ManagedRequest, options: RequestOptionsImpl): RequestOptionsImpl {
        // Without an options handler for this request the options pass straight through; otherwise
        // the hook runs on the request's handler while this thread waits.
        val provider = client.findHandler(request, RequestHandlerOnRequestOptions::class.java)
        if (provider != null) {
            val registry = CallbackRegistry
            val handler = registry.resolveHandler(handlerFor(request), 310, request, false) {
                dispatchRequestOptions(provider, request, options)
            }
            // Only a non-null handler leads to posting the hook and waiting here.
            if (handler != null) {
                // A fresh lock and condition per call: the posted block sets done under the lock
                // before signalling, and the wait tests done first, so a signal sent before
                // waiting starts is not lost.
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                var done = false
                // The finally sets done even when dispatchRequestOptions throws, so the waiter is
                // always released.
                registry.post(handler, 310, request, 0, false) {
                    try {
                        dispatchRequestOptions(provider, request, options)
                    } finally {
                        lock.withLock {
                            done = true
                            condition.signal()
                        }
                    }
                }
                val startTime = System.currentTimeMillis()
                var format: String? = null
                var attempt = 1
                // waits for the options callback, giving up after four rounds
                while (attempt < 5) {
                    // The lambda is true only when not done and the 1000 ms await timed out, so
                    // false means the hook finished and the loop ends.
                    val waiting = awaitLocked(lock) { timeout: Long -> !done && !condition.await(timeout, TimeUnit.MILLISECONDS) }
                    if (waiting == false) {
                        break
                    }
                    // Interruption ends the wait; awaitLocked has already set the thread's
                    // interrupt flag again.
                    if (waiting == null) {
                        format = "Interrupted while waiting for request options after %dms: %s -> %s"
                        break
                    }
                    // A request that ended meanwhile needs no options, so waiting stops.
                    if (request.state.final) {
                        format = "Request completed concurrently while waiting for request options after %dms: %s -> %s"
                        break
                    }
                    attempt++
                    format = "Request options not available after %dms: %s -> %s"
                }
                val log: Log2? = log
                // With no format nothing unusual happened and nothing is logged; the given options
                // are returned in every case.
                if (log == null || format == null || !log.isEnabled(5)) {
                    return options
                }
                var message: Any? = null
                try {
                    message = log.message(format, *arrayOf<Any?>(System.currentTimeMillis() - startTime, request, options))
                } catch (e: Throwable) {
                    // formatting failures are not logged
                }
                if (message is LogMessage) {
                    log.log(log.tag, level = 5, message)
                    return options
                }
                if (message != null) {
                    log.log(log.tag, level = 5, message)
                }
                return options
            }
        }
        return options
    }

    @CallSuper
    open fun readOptions(options: RequestOptionsImpl, extras: PersistableBundle): RequestOptionsImpl {
        // Only the locale key is read here; overrides add their own keys and must call super to
        // keep it. A missing key leaves the locale as it was.
        BundleAccess.read(extras, BundleKeys.Request.LOCALE)?.let { options.appLocale = Locale.forLanguageTag(it) }
        return options
    }

    open fun createOptions(requestId: MessageEnvelope): RequestOptionsImpl = RequestOptionsImpl(requestId, log)

    open fun createOptionsFromHeader(requestId: MessageEnvelope, header: PersistableBundle, protocol: Protocol): RequestOptionsImpl {
        // A header without the options bundle still goes through readOptions with an empty bundle,
        // so overrides always run.
        return readOptions(createOptions(requestId), BundleAccess.read(header, BundleKeys.Request.OPTIONS) ?: PersistableBundle())
    }

    fun descriptorFor(action: A): ActionDescriptor<A>? =
        actionClass(action)?.let { findHandlerForType(it, action is InternalAction) }

    @Suppress("UNCHECKED_CAST")
    fun findHandlerForType(type: Class<out Action<*>>, internalRequest: Boolean): ActionDescriptor<A>? =
        requests.validActionClass?.let { valid ->
            if (valid.isAssignableFrom(type)) {
                // Types outside validActionClass, or a store without one, have no descriptor.
                val key = Pair(type, internalRequest)
                // A cache miss asks findState and caches only a non-null result, so an unknown
                // type is looked up again on each call.
                handlers[key] as ActionDescriptor<A>? ?: findState(type as Class<out A>, internalRequest)?.let {
                    handlers[key] = it
                    it
                }
            } else null
        }

    /**
     * Operation codes come from the submit methods: 100, 110, 200, 210, 220 or 230; a null
     * invocation fails submission as an unknown type, 100.
     */
    abstract fun invocationOf(action: A, operation: Int, validation: Int): ActionInvocation<A>?

    fun validateRequest(
        request: Request?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.ActionParameter?
    ): ClientFailure? {
        // Codes of the returned failure: 320 for unknown requests, 330 for stale ones; invalid
        // ones use 310.
        val unknownCode = 320
        val staleCode = 330
        val failure = checkValidation((request as? ManagedRequest)?.info, validation)
        if (failure != null) {
            return failure
        }
        // Validation 2 is what process runs before starting; the processed and CREATED checks
        // below apply only then.
        val initialValidation = validation == 2
        val detail: Int? = run {
            when {
                // Example: a null request is 190, stale, from validation 3 up, and 165, invalid,
                // below.
                request == null -> if (validation >= 3) 190 else 165
                request !is ManagedRequest -> 166
                request.disposed -> 191
                // A request owned by another dispatcher is 167, invalid.
                request.manager !== this -> 167
                // Already processed at the start: 169 when its action is no longer supported, else
                // 171; both map to invalid.
                initialValidation && request.processed != null -> if (isRetired(request.actionInfo)) 169 else 171
                initialValidation && request.state != RequestState.CREATED -> 168
                else -> {
                    // whether the request is neither pending nor otherwise accounted for
                    val notFound = synchronized(monitor.lock()) {
                        // Both index reads happen under the monitor, so pending and records are
                        // seen together.
                        val pending = requests.index().pending()
                        val records = requests.index().records()
                        val id = request.id
                        when {
                            pending.containsKey(id) -> false
                            // A chunk whose base request already SUCCEEDED is registered as
                            // pending here, inside the lock, and counts as found.
                            request.chunked && records[request.requestId().idString]?.state() == RequestState.SUCCEEDED -> {
                                pending[id] = request
                                false
                            }
                            else -> callbackParam != null || validation != 5 && validation != 7 || !records.containsKey(id)
                        }
                    }
                    when {
                        // Not found: 192, stale, when final, else 1080, unknown, code 320.
                        notFound -> if (request.state.final) 192 else 1080
                        // Outside the response validations 5 and 7, a stored record that is
                        // already final gives 193, stale.
                        validation != 5 && validation != 7 && synchronized(monitor.lock()) {
                            requests.index().records()[request.id]?.state()?.final ?: false
                        } -> 193
                        // A request without a remote name gives 194, stale.
                        request.remoteName() == null -> 194
                        request.chunked && !request.actionInfo().chunkable -> 170
                        // Example: at validation 2 a request older than 305000 ms, just over five
                        // minutes, gives 330 and fails as stale.
                        initialValidation && request.isOlderThan(305000L, TimeUnit.MILLISECONDS) -> staleCode
                        else -> null
                    }
                }
            }
        }
        val requestResult = request as? ManagedRequest
        val (code, reason) = when {
            // Example: 171 gives (310, 'invalid'), 193 gives (330, 'stale'), 1080 gives (320,
            // 'unknown').
            detail != null && detail in 165..171 -> Pair(310, "invalid")
            detail != null && detail in 190..199 -> Pair(staleCode, "stale")
            detail == staleCode -> Pair(staleCode, "stale")
            detail == 1081 -> Pair(unknownCode, "code in use: ${requestResult?.requestCode}")
            detail == 1080 -> Pair(unknownCode, "unknown")
            else -> Pair(null, null)
        }
        val requestOfInfo = requestResult?.info()
        if (code != null) {
            return ClientFailure(
                requestIdentity = requestResult?.requestId(),
                code = code,
                detailedCode = detail,
                severity = validation + 70,
                message = "request $reason"
            )
        }
        // With no request error, the info checks run first and then validateAction through the
        // ManagedRequest? overload, chosen because requestResult has that type.
        return checkInfo(requestOfInfo, validation)
            ?: validateRequest(requestResult, validation, callbackArg, callbackParam)
    }

    fun checkInfo(info: ActionInvocation<*>?, validation: Int): ClientFailure? {
        // A null info passes.
        return info?.validate(log, capabilitiesOf(), validation)
    }

    /** Whether the Renbeza app no longer supports the action of [descriptor]. */
    private fun isRetired(descriptor: ActionDescriptor<*>): Boolean =
        capabilitiesOf()?.supportedActions?.get(descriptor.key()) == ClientCompatibility.NONE

    /** One round of waiting under [lock]: what [wait] answers for a round of 1000 ms, or null when interrupted. */
    private inline fun awaitLocked(lock: ReentrantLock, wait: (Long) -> Boolean): Boolean? = try {
        // Example: signalled after 300 ms, the round answers false; after 1000 ms without a signal
        // it answers true and the caller waits again.
        lock.withLock { wait(1000L) }
    } catch (e: InterruptedException) {
        // Await clears the interrupt flag when it throws; setting it again lets code further up
        // still see the interruption.
        Thread.currentThread().interrupt()
        null
    }

    /** Logs [failure], raised at [time], as finished; one of an [internal] action at a lower level. */
    fun finishFailure(failure: ClientFailure, internal: Boolean, time: Long = System.currentTimeMillis()): ClientFailure {
        // Internal failures log at 3, others at 4; the failure is returned unchanged so calls can
        // be chained.
        log.log(if (internal) 3 else 4, "Failure finished at %s: %s -> %s", time, failure, this)
        return failure
    }


    /** Watches requests related to this dispatcher. */
    override fun filterRequests(predicate: (ManagedRequest, Int, Int) -> Int): ActionSink.Selection<ManagedRequest> =
        requests.filterRequests(predicate)

    /** Updates [record] into [state]. */
    fun updateRecordState(record: ActionRecord<out A>, state: RequestState, emit: Boolean): ActionRecord<out A> {
        // Only the new record is kept from the pair; a final record with a transient lifecycle is
        // dropped from the index rather than stored.
        val (newRecord) = swapRecord(ActionRecord<A>(record.request, state, record.outcome), emit = emit)
        trimRequests(record.requestId())
        return newRecord
    }

    override fun findRecord(requestId: String): ActionRecord<out A>? =
        requests.findRecord(requestId)

    fun tryResumeActivity(request: Request?, reason: String): Boolean? {
        val application = client.clientOptions.application
        // null means there is nothing to resume, as opposed to false for a failed launch: the
        // request is not managed or names no activity.
        val activityToResume = (request as? ManagedRequest)?.options?.activityToResume ?: return null
        // An activity of this app is first brought to front through the policy; only if that
        // fails, or it belongs to another package, is an intent started.
        if (activityToResume.packageName == application.packageName && activityPolicy.bringToFront(activityToResume)) {
            return true
        }
        // Read-only and chunked requests never launch an activity.
        if (request.readOnly || request.chunked) {

            return false
        }
        val log: Log2? = log
        if (log != null && log.isEnabled(2)) {
            var message: Any? = null
            try {
                message = log.message("Cannot move task to foreground, launching activity: %s -> %s", *arrayOf<Any?>(reason, request))
            } catch (e: Throwable) {
                // formatting failures are not logged
            }
            if (message is LogMessage) {
                log.log(log.tag, level = 2, message)
            } else if (message != null) {
                log.log(log.tag, level = 2, message)
            }
        }
        // The intent carries time, request id, state, token and optional POS data as extras for
        // the resumed activity.
        var started = true
        val intent = Intent()
        intent.component = activityToResume
        intent.putExtra("RENBEZA_TIME", System.currentTimeMillis())
        intent.putExtra("RENBEZA_REQUEST_ID", request.id)
        intent.putExtra("RENBEZA_REQUEST_STATE", request.state.toString())
        intent.putExtra("RENBEZA_TOKEN", request.options.token)
        val posData = request.options.posData
        if (posData != null) {
            intent.putExtra("RENBEZA_POS_DATA", posData)
        }
        // NEW_TASK lets the application context start the activity; SINGLE_TOP reuses an instance
        // already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Any exception from startActivity is logged at 5 and reported as false.
        try {
            application.startActivity(intent)
            this.log
        } catch (e: Exception) {
            this.log.log(5, e, "Cannot start activity to resume: %s -> %s", *arrayOf<Any?>(request.id, activityToResume))
            started = false
        }
        return started
    }

    fun classForMessage(identifier: Int): Class<out A>? {
        // Pairs the identifier with this dispatcher's priority, so the same identifier can resolve
        // differently per dispatcher.
        return resolveMessageClass(MessageId2(identifier, priority))
    }

    abstract fun resolveMessageClass(messageId: MessageId2?): Class<out A>?

    fun handleException(
        request: ManagedRequest?,
        type: String,
        throwable: Throwable,
        callbackId: Int?,
        result: Any? = null,
        messageId: MessageId2? = null
    ): Any {
        // Code 310 takes subcode 992 for NoSuchMethodError and NoSuchFieldError. Otherwise the
        // kind decides: "failure" 993, "error" 991, anything else 990. Code 315, a state message
        // of the SDK itself ("!request"), always takes 131.
        val code = if (throwable.message?.startsWith("!") == true) 315 else 310
        // The reason names the callback when there is one and prefixes the message id. Example:
        // message id M and no callback give 'M - <throwable>'.
        val reason: Any = if (callbackId != null) {
            "${Callbacks.describe(callbackId, true)} = ${if (messageId == null) throwable else "$messageId - $throwable"}"
        } else if (messageId != null) {
            "$messageId - $throwable"
        } else {
            throwable
        }
        val errorName = when (throwable) {
            is FailureException -> "failure"
            is Error -> "error"
            else -> "exception"
        }
        val subcode = if (code == 310) {
            if (throwable !is NoSuchMethodError && throwable !is NoSuchFieldError) {
                when (errorName) {
                    "failure" -> 993
                    "error" -> 991
                    else -> 990
                }
            } else {
                992
            }
        } else {
            131
        }
        // The dollar sign is escaped, so the text holds a literal '$' before the error kind, as in
        // 'success raised $exception'.
        val message = "${Entity.POS} $type raised \$$errorName: $reason"
        val failure = ClientFailure(
            code = code,
            detailedCode = subcode,
            severity = 80,
            origin = Tier.LOCAL,
            message = message,
            error = throwable
        )
        // Passed on as reason, so request details, result and callback id are added as for any
        // other failure.
        return createFailure(failure, request, result, callbackId)
    }

    fun compareArgInfo(ordinal: Int, infoArg: ParameterValue<*>, copyArg: ParameterValue<*>): Pair<Int, Any>? {
        // Each wrapped argument must first agree with its own parameter; then flags must be equal,
        // the parameter objects identical unless flag bit 2 is set, and the values must match.
        val infoMismatch = checkArgMismatch(infoArg)
        if (infoMismatch != null) {
            return infoMismatch
        }
        val copyMismatch = checkArgMismatch(copyArg)
        if (copyMismatch != null) {
            return copyMismatch
        }
        if (infoArg.flags != copyArg.flags) {
            return 146 to "$infoArg !== $copyArg"
        }
        val flags = infoArg.flags
        // Example: flags 2 or 3 skip the identity check; flags 0 or 1 require the same parameter
        // object, else 147.
        if ((flags == 0 || (flags and 2) != 2) && infoArg.parameter !== copyArg.parameter) {
            return 147 to "${infoArg.parameter} !== ${copyArg.parameter}"
        }
        // wrapped true makes any value mismatch detail end with '(wrapped)'.
        return compareValues(ordinal, infoArg.value, copyArg.value, true)
    }

    fun compareValues(ordinal: Int, infoArg: Any?, copyArg: Any?, wrapped: Boolean = false): Pair<Int, Any>? {
        // Identical references always match. Otherwise one null gives 142, unequal gives 140,
        // equal wrapped values recurse, equal primitives and strings match, and other equal but
        // distinct objects give 141.
        val mismatch: Pair<Int, Any>? = if (infoArg !== copyArg) {
            if (infoArg != null && copyArg != null) {
                if (infoArg == copyArg) {
                    if (infoArg is ParameterValue<*> && copyArg is ParameterValue<*>) {
                        compareArgInfo(ordinal, infoArg, copyArg)
                    } else if (infoArg.isPrimitiveType || infoArg is String) {
                        null
                    } else {
                        141 to "$infoArg !== $copyArg"
                    }
                } else {
                    140 to "$infoArg != $copyArg"
                }
            } else {
                142 to "$infoArg != $copyArg"
            }
        } else {
            null
        }
        if (mismatch != null) {
            val detail = mismatch.second
            val errorMessage = if (wrapped) "$detail (wrapped)" else detail
            // Example: ordinal 0 with 'a' against 'b' returns (140, ('a != b', 1)); the position
            // is one-based.
            return mismatch.first to (errorMessage to ordinal + 1)
        }
        return null
    }

    fun abort(
        request: ManagedRequest,
        detailedCode: Int,
        reason: String,
        coerced: Boolean,
        quick: Boolean
    ): Pair<Boolean, ClientFailure?> {
        // The same fail call runs under the monitor either way: through ReentrantLock.withLock
        // when the lock is one, else under synchronized, with guarded wrapped around both.
        val sync = monitor
        val lock = sync.lock() as? ReentrantLock
        val result = if (lock != null) {
            sync.guarded {
                lock.withLock { fail(request, detailedCode, reason, quick, coerced) }
            }
        } else {
            synchronized(sync.lock()) {
                sync.guarded { fail(request, detailedCode, reason, quick, coerced) }
            }
        }
        return result
    }

    fun checkArgMismatch(arg: ParameterValue<*>): Pair<Int, Any>? {
        val code = 145
        val flags = arg.flags
        // Only arguments with flag bit 1 are checked against their parameter's own value; others
        // pass.
        if (flags == 0 || (flags and 1) != 1) {
            return null
        }
        val separator: String
        // Example: value 5 with parameter value 6 gives (145, '5 != 6 mismatch'); equal but
        // distinct objects that are neither primitives nor strings are reported with ' !== '.
        if (arg.value != arg.parameter.value) {
            separator = " != "
        } else {
            if (arg.value === arg.parameter.value) {
                return null
            }
            val value = arg.value
            if (value != null && value.isPrimitiveType || value is String) {
                return null
            }
            separator = " !== "
        }
        return code to "${arg.value}$separator${arg.parameter.value} mismatch"
    }

    @Suppress("UNCHECKED_CAST")
    fun swapRecord(
        updatedRecord: ActionRecord<out A>,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null,
        emit: Boolean
    ): Pair<ActionRecord<out A>, ActionRecord<out A>?> {
        // The index holds one record per request id; the replaced one is released with the tracker
        // and returned so callers can compare states.
        val records = requests.index().records()
        val notifier = client.clientManager.activityTracker
        // final records are dropped when their lifecycle allows it, otherwise replaced
        val previousRecord = if (updatedRecord.state().final && updatedRecord.lifecycle().isTransient()) {
            records.remove(updatedRecord.requestId())?.release(notifier, emit)
        } else {
            records.put(updatedRecord.requestId(), updatedRecord)?.release(notifier, emit)
        }
        // A new record without callbacks takes those of the record it replaces, so registrations
        // survive each state update.
        if (updatedRecord.callbacks() == null) {
            updatedRecord.setCallbacks(previousRecord?.callbacks())
        }
        if (observer != null) {
            // The observer and its deadline go onto the new record after the swap.
            updatedRecord.observe(observer, notifier, deadline)
        }
        return Pair(updatedRecord, previousRecord)
    }

    /**
     * Aborts [request] for [reason]: unless it already ended, the abort is granted, quick when
     * asked or when the request never processed, and the request ends with failure 800.
     */
    private fun fail(request: ManagedRequest, detailedCode: Int, reason: String, quick: Boolean, coerced: Boolean): Pair<Boolean, ClientFailure?> {
        if (request.state.final) return false to null
        // Severity 80 marks a coerced abort; otherwise it stays 0, unset.
        val failure = ClientFailure(requestIdentity = request.requestId, requestCode = request.requestCode, code = 800,
            detailedCode = detailedCode, severity = if (coerced) 80 else 0, message = reason)
        // Example: quick false on a CREATED request still grants GRANTED_QUICK, since it is not
        // processing.
        val aborted = if (quick || !request.state.processing) RequestHandlerOnAbort.Aborted.GRANTED_QUICK else RequestHandlerOnAbort.Aborted.GRANTED
        return performAbort(request, failure, aborted) to failure
    }

    /**
     * Grants the abort of [request] as [aborted]: its processing stops, it ends ABORTED with
     * [failure], and its abort handler and then its failure callback hear of it. False when the
     * request already ended.
     */
    private fun performAbort(request: ManagedRequest, failure: ClientFailure?, aborted: RequestHandlerOnAbort.Aborted): Boolean {
        if (request.state.final) return false
        request.aborted = aborted
        // Only a processing request has an exchange to stop; with no sender nothing is sent.
        if (request.state.processing) RequestQueue.sender?.abort(request, failure)
        // The request is ABORTED before any callback, so callbacks see the final state and a later
        // applyResult treats the request as ended.
        transition(request, RequestState.ABORTED, failure, null, null)
        request.dispatchCallback(320) {
            // The failure callback follows only when the abort dispatch succeeded; if it failed,
            // dispatchAbort has already dispatched a failure of its own.
            if (dispatchAbort(request, failure, false) && failure != null) dispatchFailure(request, null, failure, false, 110)
        }
        return true
    }

    fun dispatchFailure(action: A?, capabilities: Capabilities2? = null, requestCode: Long?, reason: Any, moveToForeground: Boolean, recurse: Boolean) {
        // Moving to the foreground sets -1, which keeps the background note out of the log;
        // otherwise the count of pending requests decides it.
        val clientCode = when (moveToForeground) {
            true -> {
                tryResumeActivity(null, "app-switch - dispatch failure")
                -1
            }
            else -> client.clientManager.pendingRequests()
        }

        val time = System.currentTimeMillis()

        val internal = action as? InternalAction

        // True for internal actions and actions with a managed descriptor; it picks the suppressed
        // dispatch, so a throw from such a callback is logged rather than raised.
        val finish = internal != null || action?.let { descriptorFor(it) }?.isManaged() == true

        // Built without request details, since only the action is known.
        val failure = createFailure(reason)

        val mustRemainInBackgroundString = when {
            // Example: 2 pending requests add ', must remain in background still (2)'.
            clientCode > 0 -> ", must remain in background still ($clientCode)"
            else           -> ""
        }

        // Cleared when a recursive dispatch takes over completing the request.
        var complete = true

        try {
            try {
                // Logs at Android's ERROR level with the exception's cause when it has one.
                failure.asFailureException().apply {
                    log.log(Log.ERROR, cause ?: this, "Failure%s: %#s -> %s: %s", mustRemainInBackgroundString, failure, action, this@RequestDispatcher)
                }

                if (internal != null) {
                    // An internal action handles the failure itself; it is logged as finished only
                    // when handleFailure returns true.
                    internal.dispatchSuppressed(110) {
                        if (handleFailure(this@RequestDispatcher, null, failure, capabilities)) {
                            finishFailure(failure, true, time)
                        }
                    }
                } else {
                    finishFailure(failure, finish, time)

                    if (action != null) {
                        if (finish) {
                            action.dispatchSuppressed(110) {
                                onFailure(this@RequestDispatcher, null, failure)
                            }
                        } else {
                            // An unmanaged action's callback is not suppressed, so its throw
                            // reaches the catches below.
                            action.runCallback(110) {
                                onFailure(this@RequestDispatcher, null, failure)
                            }
                        }
                    }
                }
            }
            catch (e: FailureException) {
                // A FailureException from the callbacks goes to the client's failure handler;
                // without one it is rethrown to the caller, after finally has run.
                val failureHandler = client.clientOptions.failureHandler ?: throw e

                failureHandler.runCallback(110) {
                    onFailure(this@RequestDispatcher, null, failure)
                }
            }
        }
        catch (e: FailureException) {
            // Rethrown as it is, so the catch-all below does not count it as a dispatch error.
            throw e
        }
        catch (e: Throwable) {
            log.log(
                Log.ERROR, e, "Dispatch failure %s %s%s: %s -> %s: %s",
                if (recurse) "suppressed" else "raised", mustRemainInBackgroundString, shortDescription(e), failure, action, this
            )

            // Any other error is dispatched once more as a 'failure' with recurse false; that
            // nested call runs dispatchFinal itself, so this call skips it.
            if (recurse) {
                complete = false
                dispatchFailure(
                    action,
                    requestCode = requestCode,
                    reason = handleException(null, "failure", e, 110),
                    moveToForeground = moveToForeground,
                    recurse = false
                )
            }
        }
        finally {
            if (complete) {
                // The Action overload of dispatchFinal, since this path knows no request.
                dispatchFinal(requestCode, action, failure)
            }
        }
    }

    // Runs the callback like runCallback, logging instead of raising anything it throws.
    private inline fun <T : Any> T.dispatchSuppressed(callbackId: Int, crossinline block: T.() -> Unit) {
        try {
            runCallback(callbackId, block)
        }
        catch (e: Throwable) {
            val name = CallbackNames.describe(callbackId)
            // Uses the callback's name when known, else only the receiver's text.
            val description = if (name == null) toString() else "$name -> $this"

            CallbackRegistry.errorLogger()?.log(Log.ERROR, e, "Suppressed %s callback %s: %s", Entity.POS, shortDescription(e), description)
        }
    }

    // Runs the callback on the current thread, renaming the thread first unless the handler opts out of thread naming.
    private inline fun <T : Any> T.runCallback(callbackId: Int, crossinline block: T.() -> Unit) {
        val target = this
        val description = CallbackNames.describe(callbackId, true)
        val handler = CallbackRegistry.currentHandler()
        // Whether the handler's thread is current sets both the '!' suffix of the thread name and
        // the flag stored in the stats.
        val current = CallbackRegistry.isCurrentThread(handler)
        val notCurrent = !current
        val namedHandler = handler as? NamedHandler
        val request = target as? ManagedRequest

        if (namedHandler == null || namedHandler.threadNaming) {
            // Example: callback 110 of request R runs in a thread tagged '110-R', named after the
            // handler or a default name, with '!' when not on the handler's thread.
            val tag = if (request == null) callbackId.toString() else "$callbackId-${request.requestId()}"
            val name = namedHandler?.name ?: "renbeza-thread"

            runNamed(tag, name + (if (!current) "!" else "")) {
                execute(target, callbackId, request, notCurrent, namedHandler, description ?: "exec") { block() }
            }
        } else {
            // With naming off the stats label is always 'exec', not the callback description.
            execute(target, callbackId, request, notCurrent, namedHandler, "exec") { block() }
        }
    }

    // Executes the callback, recording its error and execution stats on the request and handler.
    private inline fun <T : Any> execute(target: T, callbackId: Int, request: ManagedRequest?, notCurrent: Boolean, handler: NamedHandler?, label: String, block: T.() -> Unit) {
        // Disposal is sampled before the run and only stored in the stats; this runner calls the
        // block for disposed targets too.
        val tracked = Disposal.isDisposed(target, false)

        request?.pendingCallbacks()?.add(callbackId)

        val start = System.currentTimeMillis()

        try {
            target.block()
        }
        catch (e: Throwable) {
            // Errors are parked in CallbackRegistry, not thrown, so finally records exactly one
            // stat per run; finishCallback then handles the error by its raised flag.
            CallbackRegistry.recordError(e to false)
        }
        finally {
            val (error, raised) = CallbackRegistry.takeError()
            val stat = ExecStat(callbackId, start, label, CallbackRegistry.currentState(), notCurrent, tracked, error)

            if (request != null) {
                request.callbackStats().record(stat)
                request.pendingCallbacks().remove(callbackId)
            }

            handler?.execStats?.record(stat)

            CallbackRegistry.finishCallback(callbackId, error, raised)
        }
    }

    fun Request?.dispatchCallback(callbackId: Int, nowIfDispatching: Boolean = true, ifDisposed: Boolean = false, dispatch: () -> Unit) {
        val request = this as? ManagedRequest
        val handler = handlerFor(request)

        // With nowIfDispatching, dispatchNow may run the block at once, and a null answer means
        // nothing is left to post; otherwise the block is posted to the handler.
        if (nowIfDispatching && CallbackRegistry.dispatchNow(handler, callbackId, request, ifDisposed, dispatch) == null) {
            return
        }

        CallbackRegistry.post(handler, callbackId, request, ifDisposed = ifDisposed, dispatch = dispatch)
    }

  @Suppress("LongMethod", "ComplexMethod")
  fun dispatchFailure(
    request: Request?,
    result: Any? = null,
    reason: Any,
    moveToForeground: Boolean,
    callbackId: Int? = null,
    recurse: Boolean = true,
    stale: Boolean = false
  ) {
    val managed = request as? ManagedRequest
    val failureTime = System.currentTimeMillis()
    // Built first, so the same failure object is recorded on the records, logged and passed to
    // every callback below.
    val internalFailure = createFailure(reason, managed, result, callbackId)

    // schedule delivery of the failure, guarded by the monitor's lock
    if (managed != null) {
      // failRequest moves each matching record to its next state before any callback runs, so the
      // callbacks see the failure already recorded.
      val lock = monitor.lock() as? ReentrantLock
      if (lock != null) {
        monitor.guarded { lock.withLock { failRequest(managed, internalFailure) } }
      } else {
        synchronized(monitor.lock()) {
          monitor.guarded { failRequest(managed, internalFailure) }
        }
      }
    }

    // Resuming happens before logging and sets pending to -1, so no background note is added.
    val pending = if (moveToForeground) {
      tryResumeActivity(managed, "app-switch - dispatch failure")
      -1
    } else {
      client.clientManager.pendingRequests()
    }

    val pendingBackground = if (pending > 0) ", must remain in background still ($pending)" else ""
    // A stale failure skips dispatchFinal in finally and logs at level 5 instead of 6.
    var manageBackground = !stale
    val backgroundNotManaged = if (stale) 5 else 6

    try {
      try {

        // obtain exception
        val exception = failure(internalFailure, managed)

        if (managed != null) {

          // The exception's cause, when present, is what gets logged as the throwable.
          log.log(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> %s: %s",
            pendingBackground, internalFailure, managed, this)

          val resultAction: InternalAction? = managed.action as? InternalAction
          // In the branch without an internal action this tells whether the action is managed.
          val callbackResult = resultAction != null || managed.actionInfo.isManaged()

          // Three deliveries: an internal action's handleFailure; an unmanaged action's onFailure
          // with its errors propagating; a managed action's onFailure with its errors only logged.
          if (resultAction != null) {
            try {
              val label = Describer.describe(110, true)
              val handler: Handler = CallbackRegistry.currentHandler()
              val onThread = CallbackRegistry.isCurrentThread(handler)
              val checkPolicy = !onThread
              val callbackHandler = handler as? ThreadHandler
              // Same choice as runCallback: a named thread unless the handler is a ThreadHandler
              // with naming off, in which case it runs inline with stats recorded here.
              if (callbackHandler == null || callbackHandler.threadNaming) {
                // run the callback as a task on a named thread
                runNamed("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else "")) {
                  execute(resultAction, 110, managed, checkPolicy, callbackHandler, label ?: "exec") {
                    if (handleFailure(this@RequestDispatcher, managed, internalFailure, managed.capabilities)) finishFailure(internalFailure, true, failureTime)
                  }
                }
              } else {
                // run the callback right here and record its execution stats
                val policyOk = Disposal.isDisposed(managed, false)
                managed.pendingCallbacks?.add(110)
                val callbackStart = System.currentTimeMillis()
                try {
                  if (resultAction.handleFailure(this, managed, internalFailure, managed.capabilities)) {
                    finishFailure(internalFailure, true, failureTime)
                  }
                } catch (e: Throwable) {
                  CallbackRegistry.setCurrent(e to false)
                } finally {
                  val (error, flag) = CallbackRegistry.current()
                  val stats = ExecStats(110, callbackStart, "exec", CallbackRegistry.sticky(), checkPolicy, policyOk, error)
                  managed.execStats.record(stats)
                  managed.pendingCallbacks!!.remove(110)
                  if (callbackHandler != null) {
                    callbackHandler.execStats.record(stats)
                  }
                  CallbackRegistry.finish(110, error, flag)
                }
              }
            } catch (ctx: Throwable) {
              // callback failures are logged and suppressed
              val described = Describer.describe(110)
              val target = if (described != null) "$described -> $managed" else managed.toString()
              CallbackRegistry.logger()?.log(6, ctx, "Suppressed %s callback %s: %s", Entity.POS, describeError(ctx), target)
            }
          } else {
            finishFailure(internalFailure, callbackResult, failureTime)
            // No catch surrounds this branch, so an error CallbackRegistry.finish rethrows reaches
            // the outer handlers and is dispatched again as a failure of the failure.
            if (!stale && !callbackResult) {
              // callback failures are raised
              val label = Describer.describe(110, true)
              val handler: Handler = CallbackRegistry.currentHandler()
              val onThread = CallbackRegistry.isCurrentThread(handler)
              val checkPolicy = !onThread
              val callbackHandler = handler as? ThreadHandler
              if (callbackHandler == null || callbackHandler.threadNaming) {
                runNamed("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else "")) {
                  execute(managed.action, 110, managed, checkPolicy, callbackHandler, label ?: "exec") { onFailure(this@RequestDispatcher, managed, internalFailure) }
                }
              } else {
                val policyOk = Disposal.isDisposed(managed, false)
                managed.pendingCallbacks?.add(110)
                val callbackStart = System.currentTimeMillis()
                try {
                  managed.action.onFailure(this, managed, internalFailure)
                } catch (e: Throwable) {
                  CallbackRegistry.setCurrent(e to false)
                } finally {
                  val (error, flag) = CallbackRegistry.current()
                  val stats = ExecStats(110, callbackStart, "exec", CallbackRegistry.sticky(), checkPolicy, policyOk, error)
                  managed.execStats.record(stats)
                  managed.pendingCallbacks!!.remove(110)
                  if (callbackHandler != null) {
                    callbackHandler.execStats.record(stats)
                  }
                  CallbackRegistry.finish(110, error, flag)
                }
              }
            } else {
              // Reached for managed actions and for stale failures: the same onFailure call,
              // inside a catch that only logs.
              try {
                val label = Describer.describe(110, true)
                val handler: Handler = CallbackRegistry.currentHandler()
                val onThread = CallbackRegistry.isCurrentThread(handler)
                val checkPolicy = !onThread
                val callbackHandler = handler as? ThreadHandler
                if (callbackHandler == null || callbackHandler.threadNaming) {
                  runNamed("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else "")) {
                    execute(managed.action, 110, managed, checkPolicy, callbackHandler, label ?: "exec") { onFailure(this@RequestDispatcher, managed, internalFailure) }
                  }
                } else {
                  val policyOk = Disposal.isDisposed(managed, false)
                  managed.pendingCallbacks?.add(110)
                  val callbackStart = System.currentTimeMillis()
                  try {
                    managed.action.onFailure(this, managed, internalFailure)
                  } catch (e: Throwable) {
                    CallbackRegistry.setCurrent(e to false)
                  } finally {
                    val (error, flag) = CallbackRegistry.current()
                    val stats = ExecStats(110, callbackStart, "exec", CallbackRegistry.sticky(), checkPolicy, policyOk, error)
                    managed.execStats.record(stats)
                    managed.pendingCallbacks!!.remove(110)
                    if (callbackHandler != null) {
                      callbackHandler.execStats.record(stats)
                    }
                    CallbackRegistry.finish(110, error, flag)
                  }
                }
              } catch (ctx: Throwable) {
                // callback failures are logged and suppressed
                val described = Describer.describe(110)
                val target = if (described == null) managed.toString() else "$described -> $managed"
                CallbackRegistry.logger()?.log(6, ctx, "Suppressed %s callback %s: %s", Entity.POS, describeError(ctx), target)
              }
            }
          }
        } else {
          // Without a managed request only a log line is written, naming whether a request was
          // given at all.
          if (request == null) {
            log.log(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> no request: %s",
              pendingBackground, internalFailure, this)
          } else {
            log.log(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> invalid request: %s -> %s",
              pendingBackground, internalFailure, request, this)
          }
          // Thrown to the FailureException catch below, which rethrows it since there is no
          // managed request.
          throw exception
        }
      } catch (ctx: FailureException) {
        // try yielding failure to failure-handler
        val failureHandler: FailureHandler? = client.clientOptions.failureHandler
        // The failure handler only receives failures of managed requests; others propagate to the
        // caller.
        if (failureHandler == null || managed == null) {
          throw ctx
        }
        val label = Describer.describe(110, true)
        val handler: Handler = CallbackRegistry.currentHandler()
        val onThread = CallbackRegistry.isCurrentThread(handler)
        val checkPolicy = !onThread
        val callbackHandler = handler as? ThreadHandler
        if (callbackHandler == null || callbackHandler.threadNaming) {
          runNamed("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else "")) {
            execute(failureHandler, 110, managed, checkPolicy, callbackHandler, label ?: "exec") { onFailure(this@RequestDispatcher, managed, internalFailure) }
          }

        } else {
          val policyOk = Disposal.isDisposed(managed, false)
          managed.pendingCallbacks?.add(110)
          val callbackStart = System.currentTimeMillis()
          try {
            failureHandler.onFailure(this, managed, internalFailure)
          } catch (e: Throwable) {
            CallbackRegistry.setCurrent(e to false)
          } finally {
            val (error, flag) = CallbackRegistry.current()
            val stats = ExecStats(110, callbackStart, "exec", CallbackRegistry.sticky(), checkPolicy, policyOk, error)
            managed.execStats.record(stats)
            managed.pendingCallbacks!!.remove(110)
            if (callbackHandler != null) {
              callbackHandler.execStats.record(stats)
            }
            CallbackRegistry.finish(110, error, flag)
          }
        }
      }
    } catch (ctx: FailureException) {
      // Propagates after finally has run dispatchFinal.
      throw ctx
    } catch (ctx: Throwable) {

      log.log(6, ctx, "Dispatch failure %s %s%s: %s -> %s",
        if (recurse) "suppressed" else "raised", describeError(ctx), pendingBackground, internalFailure, managed, this)

      // dispatch the failure of the dispatch itself, once
      if (recurse) {
        // The nested dispatch finishes the request, so this call's finally must not run
        // dispatchFinal a second time.
        manageBackground = false
        // recurse false stops a third round: an error in the nested dispatch is only logged.
        dispatchFailure(managed, reason = handleException(managed, "failure", ctx, 110), moveToForeground = moveToForeground,
          callbackId = 110, recurse = false, stale = stale)
      }

    } finally {

      // finish the request unless it is stale or the failure was dispatched again
      if (manageBackground) {
        dispatchFinal(managed?.requestCode, managed, internalFailure)
      }
    }
  }

  private fun failure(internalFailure: ClientFailure, managed: ManagedRequest?): FailureException =
    internalFailure.asFailureException(managed)

    // The client's registered handler (callback 300) sees the request first, then onRequest (callback 10).
    // Each runs inline on an exec thread without thread naming, else it is scheduled on a named thread.
    @Suppress("DEPRECATION")
    fun dispatchRequest(request: ManagedRequest?, onRequest: RequestHandlerOnRequest) {
        // Tracks the running callback, so an error caught at the end is charged to 300 or to 10.
        var callbackId = 300
        try {
            if (log.isEnabled(4)) {
                val entry = try {
                    log.message("Request obtained: %s -> %s", request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.log(log.tag, level = 4, entry)
                else if (entry != null) log.log(log.tag, level = 4, entry)
            }

            // The client may provide a handler for this onRequest; with none only onRequest itself
            // runs.
            val handler = client.clientOptions.requestHandler(onRequest)
            if (handler != null) {
                if (request != null) {
                    val handlerLabel = CallbackRegistry.label(300, true)
                    val handlerThreadHandler = Dispatch.handler()
                    val handlerCurrent = Dispatch.isCurrentThread(handlerThreadHandler)
                    val handlerForeign = !handlerCurrent
                    val handlerThread = handlerThreadHandler as? ExecThread
                    // The handler runs inline only on an ExecThread with naming off; a disposed
                    // request only gets a level 5 trace.
                    if (handlerThread != null && !handlerThread.threadNaming) {
                        val disposed = Disposal.isDisposed(request, false)
                        if (disposed) {
                            val dispatchLog = Dispatch.log
                            if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                val entry = try {
                                    val text = request.toString()
                                    val id = request.id
                                    dispatchLog.message(
                                        ErrorFactory.bind(
                                            IllegalStateException("!dispatch: $handlerLabel ~ ${id ?: text}", null),
                                            Dispatch.client
                                        ),
                                        "Cannot dispatch, disposed: %s ~ %s", handlerLabel, text
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (entry is LogMessage) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                                else if (entry != null) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                            }
                        } else {
                            request.pendingCallbacks()?.add(300)
                            val start = System.currentTimeMillis()
                            try {
                                handler.onRequest(request)
                            } catch (e: Throwable) {
                                Dispatch.setPendingError(e to false)
                            } finally {
                                val (error, rethrow) = Dispatch.pendingError()
                                val stats = ExecStats(300, start, "exec", Dispatch.nestedState(), handlerForeign, disposed, error)
                                request.execStats().record(stats)
                                request.pendingCallbacks().remove(300)
                                handlerThread.execStats.record(stats)
                                Dispatch.finish(300, error, rethrow)
                            }
                        }
                    } else {
                        val threadName = handlerThread?.name ?: "acme-thread"
                        // Tag '300-<serial>', with '!' when not on the handler's thread; disposal
                        // is checked when the named task runs.
                        runNamed("300-" + request.serial(), threadName + (if (!handlerCurrent) "!" else "")) {
                            val disposed = Disposal.isDisposed(request, false)
                            if (disposed) {
                                val dispatchLog = Dispatch.log
                                if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                    val entry = try {
                                        val text = request.toString()
                                        val id = request.id
                                        dispatchLog.message(
                                            ErrorFactory.bind(
                                                IllegalStateException("!dispatch: $handlerLabel ~ ${id ?: text}", null),
                                                Dispatch.client
                                            ),
                                            "Cannot dispatch, disposed: %s ~ %s", handlerLabel, text
                                        )
                                    } catch (e: Throwable) {
                                        null
                                    }
                                    if (entry is LogMessage) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                                    else if (entry != null) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                                }
                            } else {
                                request.pendingCallbacks()?.add(300)
                                val start = System.currentTimeMillis()
                                try {
                                    handler.onRequest(request)
                                } catch (e: Throwable) {
                                    Dispatch.setPendingError(e to false)
                                } finally {
                                    val (error, rethrow) = Dispatch.pendingError()
                                    val stats = ExecStats(300, start, "exec", Dispatch.nestedState(), handlerForeign, disposed, error)
                                    request.execStats().record(stats)
                                    request.pendingCallbacks().remove(300)
                                    handlerThread?.execStats?.record(stats)
                                    Dispatch.finish(300, error, rethrow)
                                }
                            }
                        }
                    }
                }
            }

            // Set before the null check, so an error from here on is charged to callback 10.
            callbackId = 10
            // A null request gets neither callback; only the log line above ran.
            if (request == null) return
            val label = CallbackRegistry.label(10, true)
            val threadHandler = Dispatch.handler()
            val current = Dispatch.isCurrentThread(threadHandler)
            val foreign = !current
            val thread = threadHandler as? ExecThread
            // onRequest follows the same rule: a named thread unless the ExecThread has naming
            // off, with disposal checked when the task runs.
            if (thread == null || thread.threadNaming) {
                val threadName = thread?.name ?: "acme-thread"
                runNamed("10-" + request.serial(), threadName + (if (!current) "!" else "")) {
                    val disposed = Disposal.isDisposed(request, false)
                    if (disposed) {
                        val dispatchLog = Dispatch.log
                        if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                            val entry = try {
                                val text = request.toString()
                                val id = request.id
                                dispatchLog.message(
                                    ErrorFactory.bind(
                                        IllegalStateException("!dispatch: $label ~ ${id ?: text}", null),
                                        Dispatch.client
                                    ),
                                    "Cannot dispatch, disposed: %s ~ %s", label, text
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (entry is LogMessage) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                            else if (entry != null) dispatchLog.log(dispatchLog.tag, level = 5, entry)
                        }
                    } else {
                        request.pendingCallbacks()?.add(10)
                        val start = System.currentTimeMillis()
                        try {
                            onRequest.onRequest(request)
                        } catch (e: Throwable) {
                            Dispatch.setPendingError(e to false)
                        } finally {
                            val (error, rethrow) = Dispatch.pendingError()
                            val stats = ExecStats(10, start, "exec", Dispatch.nestedState(), foreign, disposed, error)
                            request.execStats().record(stats)
                            request.pendingCallbacks().remove(10)
                            thread?.execStats?.record(stats)
                            Dispatch.finish(10, error, rethrow)
                        }
                    }
                }
                return
            }

            // Inline path: disposal is checked now, before calling onRequest.
            val disposed = Disposal.isDisposed(request, false)
            if (!disposed) {
                request.pendingCallbacks()?.add(10)
                val start = System.currentTimeMillis()
                try {
                    onRequest.onRequest(request)
                } catch (e: Throwable) {
                    Dispatch.setPendingError(e to false)
                } finally {
                    val (error, rethrow) = Dispatch.pendingError()
                    val stats = ExecStats(10, start, "exec", Dispatch.nestedState(), foreign, disposed, error)
                    request.execStats().record(stats)
                    request.pendingCallbacks().remove(10)
                    thread.execStats.record(stats)
                    Dispatch.finish(10, error, rethrow)
                }
                return
            }

            // Disposed on the inline path: only a level 5 trace, when a dispatch log exists.
            val dispatchLog = Dispatch.log ?: return
            if (!dispatchLog.isEnabled(5)) return
            val entry = try {
                val text = request.toString()
                val id = request.id
                dispatchLog.message(
                    ErrorFactory.bind(
                        IllegalStateException("!dispatch: $label ~ ${id ?: text}", null),
                        Dispatch.client
                    ),
                    "Cannot dispatch, disposed: %s ~ %s", label, text
                )
            } catch (e: Throwable) {
                null
            }
            if (entry is LogMessage) dispatchLog.log(dispatchLog.tag, level = 5, entry)
            else if (entry != null) dispatchLog.log(dispatchLog.tag, level = 5, entry)

        } catch (err: Throwable) {
            log.log(6, err, "Dispatch request raised %s: %s -> %s",
                ErrorFactory.describe(err), request, this)

            // A FailureException keeps its identity; anything else becomes a failure charged to
            // callback 300 or 10, whichever was reached.
            val failure = if (err is FailureException) err else handleException(request, "request", err, callbackId)
            dispatchFailure(request, null, failure, false, callbackId)
        }
    }

    @Suppress("SameParameterValue")
    fun dispatchCallback(request: ManagedRequest, onResponse: ResponseCallback<*>?, block: () -> Unit) {
        try {
            // Any throw becomes a failure: sent back through onResponse.failWithReason when a
            // response callback exists, else dispatched as a failure of the request.
            block.invoke()

        } catch (err: Throwable) {
            // The callback id is what the response answers, else the one currently dispatching.
            val callbackId = onResponse?.responseTo() ?: Dispatch.callbackId()

            val callbackLabel = CallbackRegistry.label(callbackId, true)
                    ?: "callback"
            log.log(6, err, "Dispatch %s raised %s: %s -> %s",
                callbackLabel, ErrorFactory.describe(err), request, this)

            val failure = if (err is FailureException) err else handleException(request, callbackLabel, err, callbackId)
            if (onResponse != null) onResponse.failWithReason(request, failure)
            else dispatchFailure(request, null, failure, false, callbackId)
        }
    }

    fun dispatchMessage(
        request: ManagedRequest,
        replyTo: Envelope,
        message: Any?,
        callback: (ManagedRequest, Envelope, Any?, Any?, Boolean) -> Unit
    ) {
        fun execute() {
            // A non-null answer from Await.check replaces handling: it is made into a failure and
            // dispatched under callback 110.
            val failure = Await.check(request, replyTo, false)?.let { createFailure(it, request) }

            // Only a complete message hands its result on: an answer to an event is no result, it
            // goes back to the app, as does a failure that ends the event.
            if (failure != null) request.runCallback(110) { dispatchFailure(request, failure = failure) }
            else handleCallback(request, replyTo, message) { _, _, _, result, _, reason, complete ->
                val event = replyTo.id.code != KeyRegistry.processingId().code && replyTo.id.code != KeyRegistry.completionId().code
                // Example: an event reply with an intermediate result, complete false, or with a
                // failure reason is answered to the sender; processing and completion messages
                // never are.
                if (event && (result != null && !complete || reason != null)) {
                    RequestQueue.sender?.answer(request, replyTo, result.takeIf { !complete }, reason?.let { createFailure(it, request) })
                }
                // The caller sees a result only when complete, otherwise null along with the
                // reason.
                callback(request, replyTo, if (complete) result else null, reason, complete)
            }
        }

        // execute runs wholly under the monitor, so message handling and the state changes it
        // makes are ordered with the other guarded operations.
        val sync = monitor
        val lock = sync.lock() as? ReentrantLock
        if (lock != null) {
            sync.guarded { lock.withLock { execute() } }
            return
        }
        synchronized(sync.lock()) {
            sync.guarded { execute() }
        }
    }

    fun handleCallback(
        request: ManagedRequest,
        replyTo: Envelope,
        message: Any?,
        callback: (ManagedRequest, Envelope, Any?, Any?, Any?, Any?, Boolean) -> Unit
    ) {
        val callbackId = replyTo.id
        try {
            // Failures arrive at level 5, other messages at 3.
            val level = if (message !is ClientFailure) 3 else 5
            if (log.isEnabled(level)) {
                val entry = try {
                    log.message("Callback: %s = %s -> %#s: %s", callbackId, message, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.log(log.tag, level = level, entry)
                else if (entry != null) log.log(log.tag, level = level, entry)
            }

            // handleMessage returns true when handled, false for an unexpected message and null
            // when completion was refused.
            val handled = handleMessage(request, replyTo, message, callback)
            // Null from handleMessage is logged as ignored at level 4, false at level 5,
            // and true is not logged.
            val ignoredLevel = if (handled == null) 4 else 5
            if (handled != true && log.isEnabled(ignoredLevel)) {
                val entry = try {
                    log.message("Callback ignored: %s -> %#s: %s", callbackId, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.log(log.tag, level = ignoredLevel, entry)
                else if (entry != null) log.log(log.tag, level = ignoredLevel, entry)
            }

        } catch (err: Throwable) {
            if (err !is FailureException && log.isEnabled(6)) {
                val entry = try {
                    log.message(err, "Dispatch callback raised %s: %s -> %s: %s",
                        ErrorFactory.describe(err), callbackId, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.log(log.tag, level = 6, entry)
                else if (entry != null) log.log(log.tag, level = 6, entry)
            }

            // A thrown error reaches the callback as its failure, with no data or result and not
            // complete; the message id is added to the reason.
            val failure = if (err is FailureException) err else handleException(request, "callback", err, null, messageId = callbackId)
            callback.invoke(request, replyTo, null, null, null, failure, false)
        }
    }

    fun dispatch(request: ManagedRequest?, failure: Any?, callback: CallerCallback<Request>) {
        // Logged as finished before any callback; a local descriptor logs it at the internal level
        // 3.
        val finalFailure = failure?.let {
            finishFailure(createFailure(it), request?.info?.descriptor?.isLocal == true)
        }
        // The callback id charged if an error escapes: 300 while the client handler runs, the
        // caller callback's id after.
        var err = 0

        // Runs the block for the given callback id, on a named thread unless the handler opts out of thread naming.
        fun dispatchOn(id: Int, request: ManagedRequest, block: () -> Unit) {
            val scenario = CallbackNames.describe(id, true)
            val handler = CallbackRegistry.handler
            val ownHandler = CallbackRegistry.isOwnHandler(handler)
            val async = !ownHandler
            val named = handler as? NamedHandler

            // Executes the block and records its stats, or logs when the request is already disposed.
            fun execute() {
                val disposed = Disposal.isDisposed(request, false)
                // Callback 110 runs even for a disposed request; others are only traced at 5.
                if (!disposed || id == 110) {
                    request.dispatching?.add(id)
                    val start = System.currentTimeMillis()
                    try {
                        block()
                    } catch (e: Throwable) {
                        CallbackRegistry.pendingError = e to false
                    } finally {
                        val (error, rethrow) = CallbackRegistry.pendingError
                        val stat = ExecRecord(id, start, "exec", CallbackRegistry.mainThread, async, disposed, error)
                        request.execStats.record(stat)
                        request.dispatching.remove(id)
                        if (named != null) {
                            named.execStats.record(stat)
                        }
                        CallbackRegistry.complete(id, error, rethrow)
                    }
                } else {
                    val registryLog = CallbackRegistry.log
                    if (registryLog != null && registryLog.isEnabled(5)) {
                        val message: Any? = try {
                            val text = request.toString()
                            val requestId = request.id
                            val reason = "!dispatch: " + scenario + " ~ " + (requestId ?: text)
                            registryLog.message(
                                IllegalStateException(reason, null).withClient(CallbackRegistry.client),
                                "Cannot dispatch, disposed: %s ~ %s",
                                *arrayOf(scenario, text)
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            registryLog.log(registryLog.tag, level = 5, message)
                        } else if (message != null) {
                            registryLog.log(registryLog.tag, level = 5, message)
                        }
                    }
                }
            }

            // Inline only for a NamedHandler with naming off; otherwise a thread tagged
            // '<id>-<sequence>'.
            if (named != null && !named.threadNaming) {
                execute()
            } else {
                val threadName = named?.name ?: "renbeza-thread"
                runNamed("$id-${request.sequence}", threadName + (if (!ownHandler) "!" else "")) {
                    execute()
                }
            }
        }

        try {
            if (request != null) {
                err = 300

                val logger = log
                if (logger != null && logger.isEnabled(4)) {
                    val message: Any? = try {
                        logger.message("Request obtained: %s -> %s", *arrayOf<Any?>(request, this))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.log(logger.tag, level = 4, message)
                    } else if (message != null) {
                        logger.log(logger.tag, level = 4, message)
                    }
                }

                val handler = client.getHandler(request, RequestHandlerOnRequest::class.java)
                if (handler != null) {
                    dispatchOn(300, request) { handler.onRequest(request) }
                }
            }

            // A null request returns right after; a non-null one gets the caller callback under id
            // 10.
            val id = if (request != null) 10 else 110
            err = id
            if (request == null) {
                return
            }
            // The caller callback receives the request and the failure already logged as finished,
            // or null.
            dispatchOn(id, request) { callback.invoke(request, finalFailure) }
        } catch (e: Throwable) {
            log.log(6, e, "Dispatch request raised %s: %s -> %s", *arrayOf(describeError(e), request, this))
            // A null request's error is passed on raw as the reason, without handleException.
            dispatchFailure(
                request,
                null,
                (e as? FailureException) ?: (if (request != null) handleException(request, "request", e, err) else e),
                false,
                err
            )
        }
    }

    fun applyResult(request: ManagedRequest, result: Any?, failure: Any?) {
        // Options are locked at level 2, the level updateRequestState applies on the first change
        // out of CREATED, before the outcome is settled.
        request.options.lock(2)

        // "F" while an activity of this app is resumed, "B" while it is in the background.
        val tag = if (client.clientManager.resumed) "F" else "B"

        // Resolves the outcome under the monitor; mode 1 and 2 publish it, 3 delays it, 0 publishes nothing.
        fun resolve(): Pair<Int, Any?> {
            // The stored record, read under the monitor, tells whether an outcome was already
            // recorded.
            val actionRecord = requests.find(request.id)
            var mode = 2
            // A request already final ignores the result, except that a non-quick abort whose
            // recorded failure has the same detailed code as the incoming one is published in mode
            // 1 with that failure.
            if (request.state.final) {
                val reported = toClientFailure(failure, true)
                val abortFailure = if (request.state == RequestState.ABORTED &&
                    request.aborted != RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                ) {
                    actionRecord?.failure()
                } else {
                    null
                }
                if (abortFailure != null && abortFailure.detailedCode == reported?.detailedCode) {
                    return 1 to abortFailure
                }
                val current = toClientFailure(failure, true)
                // Example: a final remote failure arriving after the end logs at 3, anything else
                // at 5.
                val level = if (current != null && current.isFinal && current.origin == Tier.REMOTE) 3 else 5
                val logger = log
                if (logger != null && logger.isEnabled(level)) {
                    val message: Any? = try {
                        logger.message(
                            "Request already %s, ignoring result: '%s' -> %s: %s",
                            *arrayOf(request.state.name.lowercase(Locale.ROOT), tag, request, failure ?: result)
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.log(logger.tag, level = level, message)
                    } else if (message != null) {
                        logger.log(logger.tag, level = level, message)
                    }
                }
                return 0 to null
            }

            // A record already COMPLETED, stored by a completion message, wins over the late
            // result: a stored ClientFailure makes the request FAILED, any other outcome
            // SUCCEEDED.
            val completeState = if (actionRecord?.finalState == RequestState.COMPLETED) {
                val previous = actionRecord.outcome
                if (previous is ClientFailure) {
                    val logger = log
                    if (logger != null && logger.isEnabled(3)) {
                        val message: Any? = try {
                            val overridden: Pair<Boolean, Throwable?> = if (previous.isSameFailure(failure)) {
                                true to null
                            } else if (failure is Throwable) {
                                false to failure
                            } else if (request.chunked) {
                                false to previous.asFailureException()
                            } else {
                                false to null
                            }
                            val (same, cause) = overridden
                            if (same) {
                                logger.message(
                                    "Request already failed: '%s' -> %s: %s",
                                    *arrayOf(tag, request, previous)
                                )
                            } else {
                                logger.message(
                                    cause,
                                    "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                    *arrayOf(tag, request, failure, previous)
                                )
                            }
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            logger.log(logger.tag, level = 3, message)
                        } else if (message != null) {
                            logger.log(logger.tag, level = 3, message)
                        }
                    }
                    // For a chunked request the third value is true, which sets mode 0 below.
                    Triple(RequestState.FAILED, previous, request.chunked)
                } else {
                    // A null stored outcome falls back to the incoming result.
                    val completed = previous ?: result
                    val logger = log
                    if (logger != null && failure != null && logger.isEnabled(3)) {
                        val message: Any? = try {
                            logger.message(
                                asThrowable(failure),
                                "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                *arrayOf(tag, request, failure, completed)
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            logger.log(logger.tag, level = 3, message)
                        } else if (message != null) {
                            logger.log(logger.tag, level = 3, message)
                        }
                    }
                    Triple(RequestState.SUCCEEDED, completed, false)
                }
            } else {
                // No completed record: a failure means FAILED, else SUCCEEDED; the data is the
                // result, or the failure when the result is null.
                Triple(
                    if (failure == null) RequestState.SUCCEEDED else RequestState.FAILED,
                    result ?: failure,
                    false
                )
            }
            val (finalState, finalResult, chunked) = completeState
            val deadline = request.options.resumedDeadline ?: 0L

            // Modes: chunked gives 0; in the foreground 1; in the background a local descriptor
            // keeps 2; a remote one gives 1 when the queue is idle, else depends on other records
            // in this state and on app-switching.
            if (chunked) {
                mode = 0
            } else if (tag == "B") {
                if (!request.info.descriptor.isLocal) {
                    // Example: in the background with the queue active, no record whose final
                    // state equals this request's state, an app-switch request and a non-zero
                    // resumedDeadline give 3; without the deadline it stays 2, and a request that
                    // is not app-switching gets 1.
                    if (lazyCache.value.isActive()) {
                        val pending = client.clientManager.select { entry, _, _ ->
                            if (entry.finalState == request.state) 1 else 0
                        }.firstOrNull()
                        if (pending == null) {
                            if (request.isAppSwitch()) {
                                if (deadline != 0L) {
                                    mode = 3
                                }
                            } else {
                                mode = 1
                            }
                        }
                    } else {
                        mode = 1
                    }
                }
            } else {
                mode = 1
            }

            // Only mode 3 attaches an observer: once told the app resumed, it completes the
            // request and answers true; otherwise it answers false.
            val observer: ((Boolean, Boolean, Boolean) -> Boolean)? = if (mode >= 3) {
                { resumed, _, _ ->
                    if (resumed) {
                        completeIfSucceeded(request, finalResult, result, failure, false)
                    }
                    resumed
                }
            } else {
                null
            }

            // A final state also trims the index through transition; any other state only updates
            // the record.
            if (finalState.final) {
                transition(request, finalState, finalResult, observer, deadline)
            } else {
                updateRequestState(request, finalState, finalResult, observer, deadline)
            }
            return mode to finalResult
        }

        // Settled under the monitor; callbacks are dispatched after the lock is released.
        val lock = monitor.lock() as? ReentrantLock
        val resolved = if (lock != null) {
            monitor.guarded { lock.withLock { resolve() } }
        } else {
            synchronized(monitor.lock()) {
                monitor.guarded { resolve() }
            }
        }

        val (mode, outcome) = resolved
        // Mode 0 aborts an app-switch request with detailed code -1 and otherwise does nothing;
        // mode 3 only logs the delay.
        if (mode != 1 && mode != 2) {
            if (mode != 3) {
                if (request.isAppSwitch()) {
                    request.abortRequest(-1, "app-switch - dispatch none")
                    return
                }
            } else {
                val logger = log
                if (logger != null && logger.isEnabled(3)) {
                    val message: Any? = try {
                        logger.message("Delaying result: '%s' -> %s: %s -> %s", *arrayOf(tag, request, this, outcome))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.log(logger.tag, level = 3, message)
                    } else if (message != null) {
                        logger.log(logger.tag, level = 3, message)
                    }
                }
            }
            return
        }
        // Mode 1 moves the app to the foreground on dispatch, mode 2 does not.
        completeIfSucceeded(request, outcome, result, failure, mode == 1)
    }

    fun dispatchSuccess(request: ActionRequest, result: Any?, moveToForeground: Boolean) {
        // Used as the callback id when the dispatch itself fails; the running callback's id is
        // read from the context below.
        val requestId = 100
        // Resumes the app before the success callback runs.
        if (moveToForeground) tryResumeActivity(request, "app-switch - dispatch success")

        val logger = log
        if (logger != null && logger.isEnabled(4)) {
            var entry: Any? = null
            try {
                entry = logger.message("Request success: %s -> %s", *arrayOf(request, result))
            } catch (_: Throwable) {
            }
            if (entry is LogMessage) {
                logger.log(logger.tag, level = 4, entry)
            } else if (entry != null) {
                logger.log(logger.tag, level = 4, entry)
            }
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val action = request.action as Action<Any?>
            val dispatch = CallbackContext
            // Must run inside a callback context; otherwise IllegalStateException('!callback') is
            // thrown and dispatched as a failure below.
            val callbackId: Int = dispatch.callbackId(dispatch.current(), null)
                ?: throw Failures.attach(IllegalStateException("!callback", null), currentClient())
            val callbackName = CallbackNames.describe(callbackId, true)
            val handler = dispatch.handler()
            val onDispatchThread = dispatch.isDispatchThread(handler)
            val foreign = !onDispatchThread
            val dispatchHandler = handler as? DispatchHandler

            // Runs the success callback and records its stats, or only logs if the request is disposed.
            fun execute() {
                val disposed = Disposal.isDisposed(request, false)
                // Callback 110 runs even for a disposed request; any other only gets the level 5
                // trace.
                if (disposed && callbackId != 110) {
                    val disposedLog = dispatch.logger()
                    if (disposedLog == null || !disposedLog.isEnabled(5)) return
                    var entry: Any? = null
                    try {
                        val text = request.toString()
                        val id = request.id
                        val message = "!dispatch: " + callbackName + " ~ " + (id ?: text)
                        entry = disposedLog.message(
                            Failures.attach(IllegalStateException(message, null), dispatch.context()),
                            "Cannot dispatch, disposed: %s ~ %s",
                            *arrayOf(callbackName, text)
                        )
                    } catch (_: Throwable) {
                    }
                    if (entry is LogMessage) {
                        disposedLog.log(disposedLog.tag, level = 5, entry)
                    } else if (entry != null) {
                        disposedLog.log(disposedLog.tag, level = 5, entry)
                    }
                    return
                }

                request.activeCallbacks()?.add(callbackId)
                val start = System.currentTimeMillis()
                try {
                    try {
                        action.onSuccess(request, result)
                    } catch (failure: Throwable) {
                        dispatch.setFailure(failure to false)
                    }
                } finally {
                    // Stats are recorded also if the callback raised.
                    val (failure, rethrow) = dispatch.failure()
                    val stat = ExecStat(callbackId, start, "exec", dispatch.isInterrupted(), foreign, disposed, failure)
                    request.callbackStats().add(stat)
                    request.activeCallbacks().remove(callbackId)
                    dispatchHandler?.execStats?.record(stat)
                    dispatch.complete(callbackId, failure, rethrow)
                }
            }

            // A thread tagged '<callbackId>-<serial>' unless the DispatchHandler has naming off,
            // in which case it runs inline.
            if (dispatchHandler == null || dispatchHandler.threadNaming) {
                val threadId = "$callbackId-${request.serial()}"
                val threadName = dispatchHandler?.name ?: "acme-thread"
                runNamed(threadId, threadName + (if (!onDispatchThread) "!" else "")) { execute() }
            } else {
                execute()
            }
        } catch (e: Throwable) {
            // If even logging the error fails, the final callback still runs before the logging
            // error propagates.
            try {
                log.log(6, e, "Dispatch success raised %s: %s -> %s", *arrayOf(Failures.describe(e), result, this))
            } catch (logFailure: Throwable) {
                dispatchFinal(request.requestCode, request, result)
                throw logFailure
            }
            // Charged to callback 100 with the result attached, and the foreground flag passed on;
            // the final callback is then reached through dispatchFailure.
            val failure: Any = e as? FailureException ?: handleException(request, "success", e, requestId, result)
            dispatchFailure(request, null, failure, moveToForeground, requestId)
            return
        }
        // After a success the final callback follows once.
        dispatchFinal(request.requestCode, request, result)
    }

    fun dispatchFinal(requestCode: Long?, action: Action<*>?, produced: Any?) {
        // Without a final handler for the action nothing happens, not even the log line.
        val callback = client.handler(action, RequestHandlerOnFinal::class.java) ?: return

        val logger = log
        val noCode: Any = "no code"
        if (logger != null && logger.isEnabled(2)) {
            var entry: Any? = null
            try {
                entry = logger.message(
                    "Action final, no request: %s = %s -> %s",
                    *arrayOf(requestCode ?: "no code", action, this)
                )
            } catch (_: Throwable) {
            }
            if (entry is LogMessage) {
                logger.log(logger.tag, level = 2, entry)
            } else if (entry != null) {
                logger.log(logger.tag, level = 2, entry)
            }
        }

        try {
            val dispatch = CallbackContext
            // A null action only gets the log line above.
            if (action == null) return
            val callbackId = 350
            val callbackName = CallbackNames.describe(callbackId, true)
            val handler = dispatch.handler()
            val onDispatchThread = dispatch.isDispatchThread(handler)
            val foreign = !onDispatchThread
            val dispatchHandler = handler as? DispatchHandler
            val request = action as? ActionRequest

            // Runs the final callback and records its stats, or only logs if the action is disposed.
            fun execute() {
                val disposed = Disposal.isDisposed(action, false)
                if (!disposed) {
                    request?.activeCallbacks()?.add(callbackId)
                    val start = System.currentTimeMillis()
                    try {
                        try {
                            // The request argument is null, as this path serves actions without a
                            // request.
                            callback.onFinal(this, requestCode, null, produced)
                        } catch (failure: Throwable) {
                            dispatch.setFailure(failure to false)
                        }
                    } finally {
                        // Stats are recorded also if the callback raised.
                        val (failure, rethrow) = dispatch.failure()
                        val stat = ExecStat(callbackId, start, "exec", dispatch.isInterrupted(), foreign, disposed, failure)
                        if (request != null) {
                            request.callbackStats().add(stat)
                            request.activeCallbacks().remove(callbackId)
                        }
                        dispatchHandler?.execStats?.record(stat)
                        dispatch.complete(callbackId, failure, rethrow)
                    }
                    return
                }

                val disposedLog = dispatch.logger() ?: return
                if (!disposedLog.isEnabled(5)) return
                var entry: Any? = null
                try {
                    val text = action.toString()
                    val id = request?.id ?: text
                    val message = "!dispatch: " + callbackName + " ~ " + id
                    entry = disposedLog.message(
                        Failures.attach(IllegalStateException(message, null), dispatch.context()),
                        "Cannot dispatch, disposed: %s ~ %s",
                        *arrayOf(callbackName, text)
                    )
                } catch (_: Throwable) {
                }
                if (entry is LogMessage) {
                    disposedLog.log(disposedLog.tag, level = 5, entry)
                } else if (entry != null) {
                    disposedLog.log(disposedLog.tag, level = 5, entry)
                }
            }

            if (dispatchHandler == null || dispatchHandler.threadNaming) {
                val threadId = if (request == null) callbackId.toString() else "$callbackId-${request.serial()}"
                val threadName = dispatchHandler?.name ?: "acme-thread"
                runNamed(threadId, threadName + (if (!onDispatchThread) "!" else "")) { execute() }
                return
            }
            execute()
        } catch (e: Throwable) {
            // Any error, including one rethrown by complete, is only logged at 6; a failing final
            // callback is not dispatched further.
            log.log(
                6, e, "Dispatch final raised %s: %s = %s -> %s",
                *arrayOf(Failures.describe(e), requestCode ?: noCode, action, this)
            )
        }
    }

    fun sendCallback(reference: MessageEnvelope?,
                     exactOnly: Boolean,
                     messageId: MessageId2?,
                     callback: (ActionRequest?, ClientFailure?) -> Unit) {
        // A missing reference fails at once with 320 and detailed code 1090, marked remote.
        if (reference == null) {
            callback(
                null,
                ClientFailure(code = 320, detailedCode = 1090, origin = Tier.REMOTE, message = "no request id for callback")
            )
            return
        }

        // Finds the request, and tells whether a response may still be sent for it.
        fun findRequest(): Pair<ActionRequest?, Boolean> {
            val snapshot = requests.index
            // The alternative key is the id of the request without its chunk.
            val alternativeKey = reference.idString
            // Lookup order: pending by exact name, then by the id without its chunk unless
            // exactOnly; then records in the same order.
            var request = snapshot.pending()[reference.name]
            if (request == null) {
                request = if (exactOnly) null else snapshot.pending()[alternativeKey]
            }
            var respond = true
            if (request == null) {
                var entry = snapshot.records()[reference.name]
                if (entry == null) {
                    entry = if (exactOnly) null else snapshot.records()[alternativeKey]
                }
                // A record whose state orders after NOT_PROCESSED means the request ended, so the
                // answer is dropped with no failure. Example: an unknown reference with no such
                // record, or a CREATED one, leaves respond true and yields failure 320 with 1091.
                if (entry != null && entry.state() > RequestState.NOT_PROCESSED) {
                    val logger = log
                    if (logger != null && logger.isEnabled(4)) {
                        var logEntry: Any? = null
                        try {
                            logEntry = logger.message("Already completed, ignoring: %s", *arrayOf(entry))
                        } catch (_: Throwable) {
                        }
                        if (logEntry is LogMessage) {
                            logger.log(logger.tag, level = 4, logEntry)
                        } else if (logEntry != null) {
                            logger.log(logger.tag, level = 4, logEntry)
                        }
                    }
                    respond = false
                }
            }
            return Pair(request, respond)
        }

        val lock = monitor.lock() as? ReentrantLock
        val (request, respond) = if (lock != null) {
            monitor.guarded { lock.withLock { findRequest() } }
        } else {
            synchronized(monitor.lock()) {
                monitor.guarded { findRequest() }
            }
        }
        // The callback runs outside the lock; when respond is false it receives a null failure,
        // as does a request found.
        callback(request, if (respond && request == null) ClientFailure(code = 320, detailedCode = 1091, origin = Tier.REMOTE,
            message = "no request for callback: $reference - $messageId") else null)
    }

    fun dispatchFinal(requestCode: Long?, request: ManagedRequest?, produced: Any?) {
        // Returning on disposed and disposing right after keep a second call for the same request
        // from dispatching again.
        if (request?.disposed == true) {
            return
        }
        request?.dispose()
        // Without a final handler only the stats are logged below.
        val finalHandler = client.handlerOf(request, RequestHandlerOnFinal::class.java)
        if (finalHandler != null) {
            val logger = log
            if (logger.isEnabled(2)) {
                val message = try {
                    logger.message("Request final: %s = %s -> %s", *arrayOf<Any?>(requestCode ?: "no code", request, this))
                } catch (e: Throwable) {
                    null
                }
                if (message != null) {
                    logger.log(logger.tag, level = 2, message)
                }
            }
            val dispatch = Dispatch
            val callbackId: Int? = 350
            if (request != null) {
                try {
                    val callbackName = CallbackNames.nameOf(350, true)
                    val handler = dispatch.currentHandler()
                    val onHandler = dispatch.isCurrent(handler)
                    val async = !onHandler
                    val execThread = handler as? ExecThread

                    // runs the final handler unless its client has been disposed meanwhile: the
                    // request itself was disposed above, before its final handler
                    fun execute() {
                        val disposed = Disposal.isDisposed(this, false)
                        if (disposed) {
                            val disposedLogger = dispatch.logger()
                            if (disposedLogger != null && disposedLogger.isEnabled(5)) {
                                val message = try {
                                    val text = request.toString()
                                    val id = request.id
                                    val detail = "!dispatch: " + callbackName + " ~ " + (id ?: text)
                                    disposedLogger.message(
                                        withClient(IllegalStateException(detail, null), dispatch.client()),
                                        "Cannot dispatch, disposed: %s ~ %s",
                                        *arrayOf<Any?>(callbackName, text),
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (message != null) {
                                    disposedLogger.log(disposedLogger.tag, level = 5, message)
                                }
                            }
                        } else {
                            request.callbackIds()?.add(350)
                            val start = System.currentTimeMillis()
                            try {
                                finalHandler.onFinal(this, requestCode, request, produced)
                            } catch (e: Throwable) {
                                dispatch.setFailure(e to false)
                            } finally {
                                val (error, rethrow) = dispatch.failure()
                                val stat = ExecStat(350, start, "exec", dispatch.onMainThread(), async, disposed, error)
                                request.execStats().add(stat)
                                request.callbackIds()?.remove(350)
                                execThread?.execStats?.add(stat)
                                dispatch.complete(350, error, rethrow)
                            }
                        }
                    }

                    // Inline only on an ExecThread with naming off; otherwise a thread tagged
                    // '350-<sequence>'.
                    if (execThread != null && !execThread.threadNaming) {
                        execute()
                    } else {
                        val key = "350-" + request.sequence
                        val name = (execThread?.name ?: "renbeza-thread") + if (!onHandler) "!" else ""
                        runNamed(key, name) { execute() }
                    }
                } catch (e: Throwable) {
                    val callbackName = CallbackNames.nameOf(callbackId)
                    val detail = if (callbackName == null) request.toString() else "$callbackName -> $request"
                    dispatch.logger()?.log(6, e, "Suppressed %s callback %s: %s", *arrayOf<Any?>(Entity.POS, errorIdOf(e), detail))
                }
            }
        }
        if (request != null) {
            // Stats are logged for every non-null request, with or without a final handler.
            logRequestStats(request)
        }
    }

    /**
     * Adds all current [Request]s to [requests] and disposes the queue, if created.
     */
    fun disposeRequests(requests: MutableList<Request>?) {
        // Collected before disposal so the caller gets every request that existed; the queue is
        // disposed with code 50 when there were any, 0 when none.
        val all = requested()
        requests?.addAll(all)
        if (lazyCache.isInitialized()) {
            val code = if (all.isEmpty()) 0 else 50
            queue().disposeAll(code, "client disposed")
        }
    }

    override fun dispose(clear: Boolean) {
        // Disposes the queue, if created, without collecting the requests.
        disposeRequests(null)
    }

    /**
     * Submits [action] and returns `true` if it was accepted, `false` otherwise.
     */
    fun submitRequest(
        action: A,
        operation: Int,
        requestCode: Long?,
        callback: RequestHandlerOnRequest,
    ): Boolean = submitRequestWithCallback(action, operation, requestCode, callback, null)

    fun submitRequestWithCallback(
        action: A,
        operation: Int,
        requestCode: Long?,
        requestHandler: RequestHandlerOnRequest?,
        callerCallback: CallerCallback<Request>?,
    ): Boolean {
        val monitor = this.monitor
        val lock = monitor.lock() as? ReentrantLock

        fun submit(): Boolean {
            // Handler, invocation, level 1 validation and queue submission run as one step under
            // the monitor.
            val handler = resolveHandler(action)
            val info = invocationOf(action, operation, 1)
            // Validation 1 with the client checks: Android version, limit 300, login throttle and
            // reference check.
            val failure = validateAction(info, action, null, 1, null, null, true)
            return if (failure != null) {
                // A rejection is posted to the handler as callback 110, so the caller learns of it
                // from there while submit returns false.
                Dispatch.post(handler, 110) {
                    onUnsupported(callerCallback, action, requestCode, failure)
                }
                false
            } else {
                // Sampled before submitting, so a busy note describes the queue at submission.
                val busy = queue().isBusy()
                val start = System.currentTimeMillis()
                // info is non-null here, since a null info fails validation with 100.
                queue().submit(info!!, handler, requestCode) { request ->
                    onSubmitted(start, busy, requestHandler, action, requestCode, callerCallback, request)
                }
            }
        }

        return if (lock != null) {
            monitor.guarded { lock.withLock { submit() } }
        } else {
            synchronized(monitor.lock()) {
                monitor.guarded { submit() }
            }
        }
    }

    /**
     * Reports the [failure] of an [action] that was not accepted: to the caller callback when
     * given, else as a failure of the action.
     */
    private fun onUnsupported(callerCallback: CallerCallback<Request>?, action: A, requestCode: Long?, failure: ClientFailure) {
        // Uses the action overload of dispatchFailure, with no foreground move and recurse true.
        if (callerCallback != null) callerCallback(null, failure)
        else dispatchFailure(action, null, requestCode, failure, false, true)
    }

    /**
     * Hands a created [request] on: to the [requestHandler] when given, else to the caller
     * callback. The time from [start] is how long obtaining it took, and a [busy] queue is noted.
     */
    private fun onSubmitted(start: Long, busy: Boolean, requestHandler: RequestHandlerOnRequest?, action: A, requestCode: Long?, callerCallback: CallerCallback<Request>?, request: Request) {
        val managed = request as ManagedRequest
        // Measured from just before queue submission until the request arrived.
        managed.obtainDuration = System.currentTimeMillis() - start
        if (busy) logReason("busy: ${managed.id}")
        // The request handler takes precedence; with neither, the request is created but nothing
        // is dispatched.
        if (requestHandler != null) dispatchRequest(managed, requestHandler)
        else if (callerCallback != null) dispatch(managed, null, callerCallback)
    }

    /**
     * Submits [action] with [requestCode] and [options], and processes its request.
     */
    fun submitRequestWithOptions(
        action: A,
        requestCode: Long?,
        options: RequestHandlerOnRequestOptions?,
    ): Boolean =
        submitRequest(action, 200, requestCode) { given ->
            options?.onRequestOptions(given, given.options)
            // Processes unconditionally, unlike submitAction's blocking path, which first checks
            // whether the caller still waits.
            given.process()
        }

    fun submitCallback(
        callback: CallerCallback<Request>,
        action: A,
        requestCode: Long?,
    ): Boolean =
        submitRequestWithCallback(action, 110, requestCode, null, callback)

    /**
     * Schedules [request] to be handled after [delay] while an activity is resumed.
     *
     * If no activity is currently resumed, this method returns `false`.
     */
    fun deferUntilResumed(
        request: ManagedRequest,
        detailedCode: Int,
        delay: Long,
    ): Boolean {
        val clientManager = client.clientManager
        // Schedules only while an activity is resumed; the task checks again, since the app may
        // have left by the time it runs.
        val resumed = clientManager.resumedActivity != null
        if (resumed) {
            val channelId = request.id
            // The schedule key is built from the request id.
            queue().schedule(delay, "mrib:$channelId") {
                // Still unmatched after the delay while an activity is resumed, the request is aborted.
                if (!request.state.final && clientManager.resumedActivity != null && (request.activatedUpdate() != null) != (request.subscribedUpdate() != null)) {
                    // Example: after the delay, an activated update without a subscribed one, or
                    // the other way round, aborts the request with the given detailed code; both
                    // or neither leave it alone.
                    request.abortRequest(detailedCode, "unmatched update after resume: $channelId")
                }
            }
        }
        return resumed
    }

    fun abortRequest(
        request: ManagedRequest,
        failure: ClientFailure?,
        aborted: RequestHandlerOnAbort.Aborted,
    ): Boolean {
        val monitor = this.monitor
        val lock = monitor.lock() as? ReentrantLock
        // Same monitor pattern as abort, but grants as the caller asks and builds no failure.
        return if (lock != null) {
            monitor.guarded { lock.withLock { performAbort(request, failure, aborted) } }
        } else {
            synchronized(monitor.lock()) {
                monitor.guarded { performAbort(request, failure, aborted) }
            }
        }
    }

    /**
     * Dispatches the abort of [request] to its abort handler, or the client's one.
     * Returns `false` if the dispatch failed and a failure was dispatched instead.
     */
    fun dispatchAbort(
        request: ManagedRequest,
        failure: ClientFailure?,
        moveToForeground: Boolean,
    ): Boolean {
        val callbackId: Int? = 320
        // The request's own abort handler wins over the client's; with neither, nothing runs and
        // true is returned.
        val abortHandler = request.abortHandler ?: client.handlerOf(request, RequestHandlerOnAbort::class.java)
        if (abortHandler != null) {
            try {
                val dispatch = Dispatch
                // The id comes from the running context, not 320; outside a context '!callback' is
                // thrown and dispatched as a failure under 320.
                val id = dispatch.callbackIdOf(dispatch.current(), null)
                    ?: throw withClient(IllegalStateException("!callback", null), currentClient())
                val callbackName = CallbackNames.nameOf(id, true)
                val handler = dispatch.currentHandler()
                val onHandler = dispatch.isCurrent(handler)
                val async = !onHandler
                val execThread = handler as? ExecThread

                // runs the abort handler unless the request has been disposed meanwhile
                fun execute() {
                    val disposed = Disposal.isDisposed(request, false)
                    // Callback 110 runs even for a disposed request; others are only traced at 5.
                    if (!disposed || id == 110) {
                        request.callbackIds()?.add(id)
                        val start = System.currentTimeMillis()
                        try {
                            val aborted = request.aborted
                            // A request without an abort mode is reported as GRANTED_QUICK.
                            abortHandler.onAbort(
                                request,
                                aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                                failure,
                                request.abortDetails(),
                            )
                        } catch (e: Throwable) {
                            dispatch.setFailure(e to false)
                        } finally {
                            val (error, rethrow) = dispatch.failure()
                            val stat = ExecStat(id, start, "exec", dispatch.onMainThread(), async, disposed, error)
                            request.execStats().add(stat)
                            request.callbackIds()?.remove(id)
                            execThread?.execStats?.add(stat)
                            dispatch.complete(id, error, rethrow)
                        }
                    } else {
                        val disposedLogger = dispatch.logger()
                        if (disposedLogger != null && disposedLogger.isEnabled(5)) {
                            val message = try {
                                val text = request.toString()
                                val requestId = request.id
                                val detail = "!dispatch: " + callbackName + " ~ " + (requestId ?: text)
                                disposedLogger.message(
                                    withClient(IllegalStateException(detail, null), dispatch.client()),
                                    "Cannot dispatch, disposed: %s ~ %s",
                                    *arrayOf<Any?>(callbackName, text),
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (message != null) {
                                disposedLogger.log(disposedLogger.tag, level = 5, message)
                            }
                        }
                    }
                }

                if (execThread != null && !execThread.threadNaming) {
                    execute()
                } else {
                    val key = "$id-" + request.sequence
                    val name = (execThread?.name ?: "renbeza-thread") + if (!onHandler) "!" else ""
                    runNamed(key, name) { execute() }
                }
                // true means the dispatch was set up; an error of the handler itself is recorded
                // by dispatch.complete, not reported here.
                return true
            } catch (e: Throwable) {
                log.log(6, e, "Dispatch abort raised %s: %s -> %s", *arrayOf<Any?>(errorIdOf(e), request, this))
                val reason = e as? FailureException ?: handleException(request, "request abort", e, callbackId)
                dispatchFailure(request, null, reason, moveToForeground, callbackId)
                return false
            }
        }
        return true
    }

    /**
     * Handles the message [messageId] for [request] and dispatches [callback] with the result,
     * or a failure if the result could not be normalized. Returns `false` if nothing was dispatched.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> dispatchMessage(
        request: ManagedRequest,
        messageId: MessageId2,
        data: T?,
        callbackId: Int,
        @HandledThread callback: (ActionDescriptor.Result, T) -> Unit,
    ): Boolean {
        // info.handle answers a Result only for a message it handled; anything else, or null data,
        // dispatches nothing and returns false.
        val result = request.info.handle(request, messageId, data)
        if (data != null && result is ActionDescriptor.Result) {
            // prepare splits the payload into a value and a failure, given the chunked flag.
            val (value, failure) = request.prepare(result.payload(), request.chunked)
            var id = callbackId
            val block: () -> Unit
            // A payload that is a failure replaces the caller's callback. It is dispatched under id

            // 110, and the foreground flag is true when the request is not visible.
            if (failure != null) {
                block = {
                    dispatchFailure(request, null, failure, !request.isVisible(false))
                }
                id = 110
            } else {
                block = { callback(result, value as T) }
            }
            // Always posted, never run now, since nowIfDispatching is false.
            request.dispatchCallback(id, false, false, block)
            return true
        }
        return false
    }

    /**
     * Whether the receiver is only compared by equality.
     */
    fun Any?.equalsOnly(): Boolean =
        this != null && this.isPrimitiveType || this is String

    /**
     * Returns the applicable [Handler] to be used for invoked callbacks.
     */
    /** The handler the callbacks of [target], a request or an action, run on. */
    fun handlerFor(target: Any?): Handler = (target as? ManagedRequest)?.let { resolveHandler(it) }
        ?: (target as? Action<*>)?.let { resolveHandler(it) } ?: namedHandler(client.clientOptions.handler, client.clientOptions.threadNaming)

    /** The descriptor of [action], or null when it is unknown. */
    fun descriptorOf(action: A): ActionDescriptor<A>? = descriptorFor(action)

    fun resolveHandler(action: Action<*>): Handler {
        val handled = action as? Handled
        // The action's own handler wins over the client's.
        val handler = handled?.handler ?: client.clientOptions.handler
        val execThread = handler as? ExecThread
        // Naming preference: an ExecThread's own setting, then the action's, then the client's.
        return namedHandler(
            handler,
            execThread?.threadNaming
                ?: handled?.threadNaming
                ?: client.clientOptions.threadNaming,
        )
    }

    /**
     * Returns the descriptor applicable to the action of [request].
     */
    @Suppress("UNCHECKED_CAST")
    fun stateOf(request: ManagedRequest): ActionDescriptor<A> {
        // !! throws when no descriptor exists for the request's action.
        return descriptorOf(request.action as A)!!
    }

    /**
     * Returns a descriptor for the specified [type], or `null` if none applies.
     */
    abstract fun findState(type: Class<out A>, internal: Boolean): ActionDescriptor<A>?

    /**
     * Validates the client state, including device time skew for [validation] `2`.
     */
    fun validate(validation: Int): ClientFailure? {
        // A disposed client fails before the skew and integrator checks run.
        val failure = if (disposed) ClientFailure(code = 110, detailedCode = 10, severity = validation + 70, message = "client disposed") else null
        // A disposed client fails with 110 and detailed code 10 before any other check.
        if (failure != null) {
            return failure
        }
        val client = this.client
        // The skew check runs only at validation 2 and only while no quarantine is set.
        if (client.clientManager.quarantinedUntil == null && validation == 2) {
            val skew = client.clockSkew()
            if (skew != null) {
                val minutes = skew.offset(TimeUnit.MINUTES)
                // Example: an offset of -300 minutes fails, reported with '>' between the times;
                // 600 passes, as the window runs from -240 to 720 minutes.
                if (minutes < -240L || minutes > 720L) {
                    val sign = if (minutes.sign >= 0) "<" else ">"
                    val message = "device time skewed " + minutes + "m: " + formatTime(skew.localTime()) + " " +
                        sign + " " + formatTime(skew.remoteTime()) + " (" + skew.source() + ")"
                    return ClientFailure(
                        code = 330,
                        detailedCode = 199,
                        severity = 170,
                        origin = Tier.LOCAL,
                        message = message,
                    )
                }
            }
        }
        val clientManager = client.clientManager
        val integratorId = clientManager.getIntegratorId()
        val integratorName = clientManager.getIntegratorMerchant()
        val secret = clientManager.getIntegratorSecret()
        val environment = clientManager.getEnvironment()
        // Only reached when the state and skew checks pass. The integrator id, merchant, secret
        // and environment are read fresh on each call.
        return client.clientManager.validateIntegrator(
            integratorId,
            integratorName,
            secret,
            environment,
            validation = validation,
        )

    }

    abstract fun actionClass(action: A): Class<out A>?

    open fun createCache(): RequestQueue<A> = RequestQueue(this)

    abstract fun handlerKey(request: ManagedRequest): String?

    fun updateRequestState(
        request: ManagedRequest,
        state: RequestState,
        data: Any? = null,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null
    ): ActionRecord<out A> {
        // A request already final keeps its state, but the record below is still swapped with the
        // new data.
        if (!request.state.final) {
            request.state = state
            // A request that reaches a final state frees its place in the queue, and the
            // capabilities are fetched again when they need a refresh after it.
            if (state.final && lazyCache.isInitialized()) queue().release(request)
            if (state.final && CapabilitiesHolder.current().needsRefresh(request)) client.clientManager.connect("refresh", null)

            // Keeps the count of requests currently processing in step with the state changes.
            if (!request.chunked) {
                // Example: CREATED to PROCESSING raises the count to 1, and the next final state
                // other than NOT_PROCESSED lowers it, never below 0; chunked requests never touch
                // it.
                if (state == RequestState.PROCESSING) {
                    val counter = requests.processingCounter()
                    counter.count = counter.count + 1
                } else if (state.final && state != RequestState.NOT_PROCESSED) {
                    val counter = requests.processingCounter()
                    counter.count = (requests.processingCounter().count - 1).coerceAtLeast(0)
                }
            }

            // The duration is set once, from the processed stamp, at the first complete state.
            if (state.complete && request.duration == null) {
                request.processed?.let { processed ->
                    request.duration = System.currentTimeMillis() - processed.toLong()
                }
            }
        }

        // The record holds request.state, not the argument, so a final request stores its old
        // state again.
        val (current, previous) = swapRecord(ActionRecord<A>(request, request.state, data), observer, deadline, emit = true)

        // This runs only on the first update that reports a change, where the current record
        // left CREATED and the previous one did not. Later updates neither re-lock options nor
        // re-run the hook.
        if (current.state != RequestState.CREATED && (previous == null || previous.state == RequestState.CREATED)) {
            if (request.locksOptions()) {
                request.options.lock(2)
            }

            val hook = request.actionInfo.updateHook
            val log = log

            // A throwing hook is logged at 5 and does not stop the update.
            if (hook != null) {
                try {
                    hook(request)
                } catch (e: Throwable) {
                    log.log(5, e, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", *arrayOf(e.toString()))
                }
            }
        }

        return current
    }

    fun primeRequestOptions(request: ManagedRequest) {
        val options = request.options
        // The definition's primer runs first, so the fallbacks below only fill what it left null.
        request.definition.optionsPrimer?.invoke(options)

        val clientOptions = client.clientOptions

        // The fallback order is request options, then client options, then the tracked current
        // activity.
        options.activityToResume = options.activityToResume ?: clientOptions.activityToResume ?: client.clientManager.activityTracker.currentActivity()

        // Without a token, the request code's decimal text becomes the token.
        if (options.token == null && request.requestCode != null) {
            options.token = request.requestCode.toString()
        }

        if (options.resumedDeadline == null) {
            options.resumedDeadline = clientOptions.resumedDeadline
        }
        // Compatibility falls back to the client's, then FULL; supportability below to the
        // client's, then PARTIAL.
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

        // Only requests that must remain in background keep a switch-back timeout; others have it
        // cleared even when set.
        if (request.mustRemainInBackground) {
            if (options.switchBackTimeout == null) {
                options.switchBackTimeout = client.clientOptions.switchBackTimeout
            }
        } else {
            options.switchBackTimeout = null
        }

        // Locked at level 1 after priming; applyResult and the first state change lock at level 2
        // later.
        options.lock(1)

        if (log.isEnabled(3)) {
            val message: LogMessage? = try {
                log.message("Request options primed: %s -> %s", *arrayOf(options, request))
            } catch (e: Throwable) {
                null
            }
            if (message is LogMessage) {
                log.log(log.tag, level = 3, message)
            } else if (message != null) {
                log.log(log.tag, level = 3, message)
            }
        }
    }

    @CallSuper
    @WorkerThread
    open fun handleMessage(
        request: ManagedRequest,
        message: Envelope,
        data: Any?,
        callback: (
            ManagedRequest,
            Envelope,
            unlockedData: Any?,
            result: Any?,
            askString: Any?,
            failure: Any?,
            complete: Boolean

        ) -> Unit
    ): Boolean? {
        val info = request.info
        val messageId = message.id

        // Processing messages count only for ProcessingAction requests; one that is handled
        // notifies onProcessing with the data's text under callback 330 and reports the data, or
        // true when null, as not complete.
        if (request.action is ProcessingAction && messageId.code == KeyRegistry.processingId().code) {
            if (info.handle(request, messageId, data) == true) {
                notifyProcessing(request, data.toString(), 330)
                callback(request, message, data ?: true, null, null, null, false)
                return true
            }
        }

        // Completion messages go through canRetry; if it refuses, the callback still runs with the
        // finished data but complete false, and null is returned.
        if (messageId.code == KeyRegistry.completionId().code) {
            if (info.handle(request, messageId, data) == true) {
                // The retry check, the removal of the pending entry, completion and the callback
                // all run under the monitor lock. If canRetry rejects the request, the result is
                // null, but the callback is still invoked, as not complete. A completed request
                // hands its data on as the result, which its completed record turns into success
                // or, for a ClientFailure, failure.
                // The data becomes the result as the action's descriptor finishes it.
                val finished = info.descriptor.finish?.takeIf { data != null }?.invoke(data) ?: data
                val completed: Boolean? = synchronized(monitor.lock()) {
                    val result: Boolean? = if (canRetry(request, data)) {
                        info.removePending(messageId)
                        complete(request, finished)
                        true
                    } else {
                        null
                    }
                    callback(request, message, true, finished, null, null, result == true)
                    result
                }
                return completed
            }
        }

        // Any other message, or one the info did not handle, reaches the callback as failure 470
        // with detailed code 5011, and false is returned.
        val failure = ClientFailure(
            code = 470,
            detailedCode = 5011,
            origin = Tier.REMOTE,
            message = "unexpected message callback: $messageId"
        )
        callback(request, message, null, null, null, failure, false)

        return false
    }

    fun checkAndroidVersion(validation: Int): ClientFailure? {
        val descriptor = client.clientManager.descriptor
        val pair: Pair<Int, String>

        // Example: sdkInt 25 fails with subcode 1; sdkInt 30 with targetSdk 22 fails with subcode
        // 2; targetSdk 23 or above passes, logging when minSdk is below 23.
        if (descriptor.sdkInt < 26) {
            pair = Pair(1, "api: ${descriptor.sdkInt} < 26")
        } else {
            if (descriptor.targetSdk >= 23) {
                val minSdk = descriptor.minSdk
                val clientLog = client.log
                val belowMinimum = minSdk != null && minSdk < 23

                if (clientLog != null && belowMinimum && clientLog.isEnabled(5)) {
                    val message: LogMessage? = try {
                        clientLog.message("Unexpected Android minimum api: %s < %s", *arrayOf(minSdk, 23))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        clientLog.log(clientLog.tag, level = 5, message)
                    } else if (message != null) {
                        clientLog.log(clientLog.tag, level = 5, message)
                    }
                }
                return null
            }
            pair = Pair(2, "api target: ${descriptor.targetSdk} < 23")
        }

        val (subCode, reason) = pair

        return ClientFailure(
            code = 10,
            detailedCode = subCode,
            severity = validation + 70,
            message = "invalid Android $reason"
        )
    }

    fun logRequestStats(request: ManagedRequest) {
        val statsOptions = client.clientOptions.statsOptions
        // A configured limit, clamped to 0, wins; else the descriptor's obtain timeout; with
        // neither, the stats count as exceeded.
        val durationLimit: Long? = statsOptions?.durationTotalLimit?.coerceAtLeast(0L)
            ?: stateOf(request)?.obtainTimeout

        val handler = request.handler?.toString()

        request.markDispatched()

        val processed = processed(request.id)

        val failure = processed?.failure as? ClientFailure
        // The stored failure's value is cleared before logging.
        failure?.value = null

        val result = (processed as? ProcessedRequest)?.record?.outcome
        val totalDuration = request.totalDuration() ?: 0L

        // An empty set of monitored ids, like none, disables the per-callback listing.
        val statIds: SortedSet<Int>? = statsOptions?.callbackIds
            ?.takeIf { it.isNotEmpty() }
            ?.toSortedSet()

        val callbackStats: ArrayList<CallbackStat>? = if (statIds == null) null else ArrayList()

        // Without a limit the stats are always logged as exceeded.
        var exceeded = !(durationLimit != null && totalDuration <= durationLimit)
        for (stage in RecordStore.names()) {
            // requestRemoved is placed first so it runs for every stage. Writing exceeded first
            // would short-circuit the call once a stage had exceeded.
            exceeded = requestRemoved(request, request.getStats(stage), handler, statIds, callbackStats) || exceeded
        }

        val diagnosticLog = client.diagnosticLog()
        val level = if (exceeded) 5 else 4

        if (diagnosticLog != null && diagnosticLog.isEnabled(level)) {
            val message: LogMessage? = try {
                val created = formatTime(request.created)
                val processedAt = request.processed
                diagnosticLog.message(
                    "Request stats: (created, processed, duration, duration-total, duration-obtain, state) = (%s, %s, %dms, %dms, %dms, %s) => %s",
                    *arrayOf(
                        created,
                        processedAt?.let { formatTime(it.toLong()) },

                        request.duration ?: 0L,
                        totalDuration,
                        request.obtainDuration ?: 0L,
                        request.state,
                        result,
                        request
                    )
                )
            } catch (e: Throwable) {
                null
            }
            if (message is LogMessage) {
                diagnosticLog.log(diagnosticLog.tag, level = level, message)
            } else if (message != null) {
                diagnosticLog.log(diagnosticLog.tag, level = level, message)
            }
        }

        if (statIds != null && callbackStats != null) {
            if (diagnosticLog != null && diagnosticLog.isEnabled(4)) {
                val message: LogMessage? = try {
                    diagnosticLog.message(
                        "Callback stat ids monitored: %s",
                        *arrayOf(statIds.map { StatIds.describe(it, true) })
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    diagnosticLog.log(diagnosticLog.tag, level = 4, message)
                } else if (message != null) {
                    diagnosticLog.log(diagnosticLog.tag, level = 4, message)
                }
            }

            // Sorted by CallbackStat's natural order before numbering from 1.
            callbackStats.sort()

            for ((index, stat) in callbackStats.withIndex()) {
                val count = index + 1
                val statLevel = if (stat.warn) 5 else 4

                if (diagnosticLog != null && diagnosticLog.isEnabled(statLevel)) {
                    val message: LogMessage? = try {
                        diagnosticLog.message("Callback %s stat #%d: %s", *arrayOf(stat.name, count, stat))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        diagnosticLog.log(diagnosticLog.tag, level = statLevel, message)
                    } else if (message != null) {
                        diagnosticLog.log(diagnosticLog.tag, level = statLevel, message)
                    }
                }
                // Each listed id is removed, so the ids left afterwards were monitored but never
                // invoked.
                statIds.remove(stat.id)
            }

            if (statIds.isNotEmpty() && diagnosticLog != null && diagnosticLog.isEnabled(4)) {
                val message: LogMessage? = try {
                    diagnosticLog.message(
                        "Callback stat ids monitored not invoked: %s",
                        *arrayOf(statIds.map { StatIds.describe(it, true) })
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    diagnosticLog.log(diagnosticLog.tag, level = 4, message)
                } else if (message != null) {
                    diagnosticLog.log(diagnosticLog.tag, level = 4, message)
                }
            }
        }
    }

    fun dispatchFailure(request: ManagedRequest?, failure: Any) {
        // Runs now or posted as callback 110; under the monitor a request not yet final goes
        // through applyResult as a failure, and a null request straight to the failure dispatch.
        request.dispatchCallback(110) {
            synchronized(monitor.lock()) {
                val state = request?.state
                if (state == null || !state.final) {
                    if (request != null) applyResult(request, null, failure) else dispatchFailure(null, null, failure, false, 110)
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
        // A ReentrantLock is held while the block runs. Any other lock object is held with
        // synchronized while the block is scheduled.
        val lock = synchronizer.lock() as? ReentrantLock

        fun processNow(): Boolean {
                    // A failure on a final request is dispatched as stale, posted rather than run
                    // now, and skips dispatchFinal; on a live request it may run now.
                    val failure = validateRequest(request, 2, null, null)
                    var processing = false

                    if (failure != null) {
                        val isFinal = request.state.final
                        request.dispatchCallback(110, !isFinal, false) { dispatchFailure(request, null, failure, false, 110, true, isFinal) }
                    } else {
                        val managedRequest = request as ManagedRequest

                        // Only a first attempt that is not chunked is primed and checked; retries
                        // and chunks keep their options.
                        if (!managedRequest.chunked && managedRequest.attemptIndex == null) {
                            capabilitiesOf(managedRequest)
                            // A request disposed meanwhile returns false without any callback.
                            if (managedRequest.disposed) {
                                return processing
                            }
                            primeRequestOptions(managedRequest)

                            val rejection = checkCompatibility(managedRequest)

                            if (rejection != null) {
                                managedRequest.dispatchCallback(110, true, false) { dispatchFailure(managedRequest, null, rejection, false, 110, true, false) }
                                return processing
                            }
                        }

                        // When the queue acquires the request it becomes PROCESSING, with a
                        // ProcessingWatch observer when an update is subscribed, and the record's
                        // stamp becomes processed.
                        if (lazyCache.value.acquire(managedRequest, ActionCallback(this, managedRequest))) {
                            val watch = if (managedRequest.subscribedUpdate() != null) ProcessingWatch(managedRequest, this) else null
                            managedRequest.processed =
                                updateRequestState(managedRequest, RequestState.PROCESSING, observer = watch).stamp()

                            if (log.isEnabled(4)) {
                                val message: LogMessage? = try {
                                    log.message("Request processing: %s", *arrayOf(managedRequest))
                                } catch (e: Throwable) {
                                    null
                                }
                                if (message is LogMessage) {
                                    log.log(log.tag, level = 4, message)
                                } else if (message != null) {
                                    log.log(log.tag, level = 4, message)
                                }
                            }
                            processing = true
                        } else {
                            // Not acquired: NOT_PROCESSED, which leaves the processing count
                            // alone, and the final callback is posted unless chunked.
                            managedRequest.processed = transition(managedRequest, RequestState.NOT_PROCESSED, null, null, null).stamp()

                            if (!managedRequest.chunked) {
                                managedRequest.dispatchCallback(350, false, false) { dispatchFinal(managedRequest.requestCode, managedRequest, null) }
                            }
                        }
                    }
                    return processing
        }

        return if (lock != null) {
            synchronizer.guarded { lock.withLock { processNow() } }
        } else {
            synchronized(synchronizer.lock()) {
                synchronizer.guarded { processNow() }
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
        // Operation 100 with the given callback as request handler and no caller callback.
        return submitRequestWithCallback(action, 100, requestCode, callback, null)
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
        return ObjectFormatter.format(this, priority, requests)
    }
}

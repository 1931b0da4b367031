package io.renbeza.client.meta.dispatch

import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.ClientUtil
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.store.ActionStore
import io.renbeza.client.meta.trace.TraceRecord
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.runNamed
import io.renbeza.client.meta.util.safely
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Dispatches requests of one kind of action.
 *
 * @param requests the request recording store.
 */
abstract class RequestDispatcher<A : Action<*>>(
    val requests: RecordStore<A>
) : Manager<A>, ActionSink<A>, Labeled, DispatchListener {

    val name: String = requests.name

    /** Convenience accessor. */
    val client: ClientContext = requests.client

    /** Sync monitor. */
    private val monitor: Synchronizer = requests.monitor

    /** Logger reference. */
    override val log: DelegatingLogger = client.log[name]

    /** Activity policy. */
    private val activityPolicy: ActivityPolicy = ActivityPolicy(environment(client))

    /** Lazily created via [createCache]. */
    val cache: ActionStore<A> by lazy { createCache() }

    /** The priority applied to requests for this dispatcher. */
    abstract val priority: Int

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
        val handler = resolveHandler(action)
        val blocking = ClientUtil.blocking(process)

        // blocking submission from the handler's own thread is aborted
        val nested = if (blocking) (safely { handler.looper.isCurrentThread } ?: false) else false
        // Blocking from the handler's own looper thread returns null at once. If the thread check
        // throws, `safely` yields null, which counts as not nested.
        if (nested) return null

        // When the current handler's looper thread is no longer alive, the registry yields null
        // and a blocking submission gives up instead of waiting.
        if (blocking && Handlers.isCurrent(handler) &&
            CallbackRegistry.execute(wait = false) { handler.takeIf { it.looper.thread.isAlive } } == null
        ) {
            return null
        }

        // Callback code by process: RESUME 230, SUBSCRIBE 220, anything else (null included) 210.
        val code = when (process) {
            Action.Caller.Process.RESUME -> 230
            Action.Caller.Process.SUBSCRIBE -> 220
            else -> 210
        }

        val thread = Thread.currentThread().name
        val start = System.currentTimeMillis()
        var request: Request? = null
        if (submitRequest(action as A, code, requestCode) { element ->
                request = element
                var accepted = true
                if (blocking) {
                    // Read under the action lock so this agrees with `await`. If the caller has
                    // stopped awaiting (for example its timeout has passed), the request is
                    // aborted rather than processed.
                    withLock(action.lock) { accepted = action.isAwaiting }
                }
                if (accepted) {
                    options?.onRequestOptions(element, element.options)
                    if (ClientUtil.process(process)) {
                        element.process()
                    }
                } else {
                    // Truncates to whole seconds, so 2500 ms reports as ~2s.
                    val seconds = TimeUnit.SECONDS.convert(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS)
                    abort(element as ManagedRequest, -1, "request timeout waiting on '$thread' for ~${seconds}s: ${element.id}", true)
                }
            } && blocking
        ) {
            // Reached only when `submitRequest` succeeded and the call is blocking. The callback
            // sets `request`, so null is returned if it never ran.
            withLock(action.lock) { action.await(timeout) }
            return request
        }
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
        val code = 310
        val error = try {
            // A null request skips dispatch and hands the options back unchanged.
            if (request == null) return options
            val callbackName = CallbackNames.name(code, true)
            val handler = CallbackRegistry.currentHandler()
            val nested = CallbackRegistry.isNested(handler)
            val fresh = !nested
            val thread = handler as? ExecThread
            // Without an `ExecThread`, or with thread naming on, the delegate runs under a name
            // like "310-<sequence>". A "!" suffix marks a non-nested call, and no exec stats are
            // recorded on this path.
            if (thread == null || thread.threadNaming) {
                // run on a named callback thread instead
                runNamed("$code-${request.sequence}", (thread?.name ?: "renbeza-thread") + (if (!nested) "!" else "")) {
                    delegate.onRequestOptions(request, options)
                }
                return options
            }

            val disposed = isDisposed(request, false)
            if (!disposed) {
                request.activeCallbacks?.add(code)
                val start = System.currentTimeMillis()
                // A callback failure is parked in the registry and taken back in `finally`. It is
                // then reported with the stats rather than thrown.
                try {
                    delegate.onRequestOptions(request, options)
                } catch (e: Throwable) {
                    CallbackRegistry.setFailure(e to false)
                } finally {
                    val (failure, notify) = CallbackRegistry.takeFailure()
                    val stats = ExecStats(code, start, "exec", CallbackRegistry.isCancelled(), fresh, disposed, failure)
                    request.execStats.add(stats)
                    request.activeCallbacks!!.remove(code)
                    thread.execStats.add(stats)
                    CallbackRegistry.report(code, failure, notify)
                }
                return options
            }

            // disposed request: only trace the skipped dispatch
            val tracer = CallbackRegistry.tracer
            // Disposed requests are only traced, and only when level 5 is loggable.
            if (tracer == null || !tracer.isLoggable(5)) return options
            var record: TraceRecord? = null
            try {
                val text = request.toString()
                val id = request.id
                val message = "!dispatch: $callbackName ~ ${id ?: text}"
                val context = CallbackRegistry.client
                record = tracer.record(
                    withClient(IllegalStateException(message, null), context),
                    "Cannot dispatch, disposed: %s ~ %s",
                    callbackName,
                    text
                )
            } catch (e: Throwable) {
            }
            if (record is TraceRecord) {
                tracer.write(tracer.tag, 5, record)
                return options
            }
            // Errors while building the trace record are ignored, and the options are still
            // returned.
            if (record != null) {
                tracer.log(tracer.tag, 5, record)
            }
            return options
        } catch (e: Throwable) {
            e
        }

        // Any other throwable is logged at level 6 and dispatched as a request failure. A
        // `FailureException` passes through as is, anything else is wrapped. The options are
        // returned either way.
        log.print(6, error, "Dispatch request options raised %s: %s -> %s", describe(error), request, this)
        val failure: Any? = (error as? FailureException) ?: callbackFailure(request, "request options", error, code)
        dispatchFailure(request, null, failure, false, code)
        return options
    }
}

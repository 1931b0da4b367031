package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Handled
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.queue.RequestQueue
import io.renbeza.client.meta.util.ClockSkew
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.guarded
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.isValueType
import io.renbeza.client.meta.util.runOnThread
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.sign

/**
 * Common request dispatching logic.
 */
internal
abstract class RequestDispatcher<A : Action<*>>(
    val client: Client2,
    val monitor: Synchronizer,
    override val log: DelegatingLogger,
    val activityPolicy: ActivityPolicy,
    val lazyCache: Lazy<RequestQueue<A>>,
) : Manager<A>, ActionSink<A>, Labeled, ClientDisposable {

    fun dispatchFinal(requestCode: Long?, request: ManagedRequest?, produced: Any?) {
        // A request that is already disposed gets no final callback and no completeRequest, so a
        // second call for the same request does nothing.
        if (request?.disposed == true) {
            return
        }
        // The request is disposed before its final handler is looked up or run.
        request?.dispose()
        val finalHandler = client.handlerOf(request, RequestHandlerOnFinal::class.java)
        if (finalHandler != null) {
            val logger = log
            if (logger.isLoggable(2)) {
                val message = try {
                    logger.message("Request final: %s = %s -> %s", arrayOf<Any?>(requestCode ?: "no code", request, this))
                } catch (e: Throwable) {
                    null
                }
                if (message != null) {
                    logger.log(logger.tag(), 2, message)
                }
            }
            val dispatch = Dispatch
            // 350 is the final callback's id. It is used here for the name in the
            // suppressed-failure log.
            val callbackId: Int? = 350
            if (request != null) {
                try {
                    val callbackName = CallbackNames.nameOf(350, true)
                    val handler = dispatch.currentHandler()
                    val onHandler = dispatch.isCurrent(handler)
                    val async = !onHandler
                    val execThread = handler as? ExecThread

                    // runs the final handler unless the request has been disposed meanwhile
                    fun execute() {
                        val disposed = isDisposed(request, false)
                        if (disposed) {
                            val disposedLogger = dispatch.logger()
                            if (disposedLogger != null && disposedLogger.isLoggable(5)) {
                                val message = try {
                                    val text = request.toString()
                                    val id = request.id
                                    val detail = "!dispatch: " + callbackName + " ~ " + (id ?: text)
                                    disposedLogger.message(
                                        withClient(IllegalStateException(detail, null), dispatch.client()),
                                        "Cannot dispatch, disposed: %s ~ %s",
                                        arrayOf<Any?>(callbackName, text),
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (message != null) {
                                    disposedLogger.log(disposedLogger.tag(), 5, message)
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
                                // This is read in finally, so an exception the handler threw is
                                // recorded in the stat and passed to complete. The callback id is
                                // still removed.
                                val (error, rethrow) = dispatch.failure()
                                // The stat is recorded on both the request and the executing
                                // thread, even when the handler threw.
                                val stat = ExecStat(350, start, "exec", dispatch.onMainThread(), async, disposed, error)
                                request.execStats().add(stat)
                                request.callbackIds()?.remove(350)
                                execThread?.execStats?.add(stat)
                                dispatch.complete(350, error, rethrow)
                            }
                        }
                    }

                    // The handler runs inline only on an ExecThread with thread naming off.
                    // Otherwise it runs through runOnThread, keyed by callback id and channel. The
                    // thread name gets a "!" suffix when the caller is not on the handler's
                    // thread.
                    if (execThread != null && !execThread.threadNaming) {
                        execute()
                    } else {
                        val key = "350-" + request.channel()
                        val name = (execThread?.name ?: "renbeza-thread") + if (!onHandler) "!" else ""
                        runOnThread(key, name) { execute() }
                    }
                } catch (e: Throwable) {
                    val callbackName = CallbackNames.nameOf(callbackId)
                    val detail = if (callbackName == null) request.toString() else "$callbackName -> $request"
                    dispatch.logger()?.log(6, e, "Suppressed %s callback %s: %s", arrayOf<Any?>(Entity.POS, errorIdOf(e), detail))
                }
            }
        }
        // This runs whether or not a final handler exists, and also after a failure in scheduling
        // the handler was suppressed above.
        if (request != null) {
            completeRequest(request)
        }
    }

    /**
     * Adds all current [Request]s to [requests] and disposes the queue, if created.
     */
    fun disposeRequests(requests: MutableList<Request>?) {
        val all = requested()
        // Requests are collected before the queue is disposed.
        requests?.addAll(all)
        // The queue is only disposed when it already exists, so disposal never creates it.
        if (lazyCache.isInitialized()) {
            // Code 50 marks a disposal that dropped live requests, and code 0 one with an empty
            // queue.
            val code = if (all.isEmpty()) 0 else 50
            queue().disposeAll(code, "client disposed")
        }
    }

    override fun dispose(clear: Boolean) {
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
        val lock = monitor.lockObject() as? ReentrantLock

        fun submit(): Boolean {
            val handler = resolveHandler(action)
            val info = requestInfoOf(action, operation, 1)
            val failure = checkFailure(info, action, validation = 1)
            return if (failure != null) {
                // A failed check is reported through the caller callback with immediate = false
                // rather than inside the lock. This submit then returns false.
                Dispatch.post(handler, immediate = false) {
                    onUnsupported(callerCallback, action, requestCode, failure)
                }
                false
            } else {
                // busy is sampled before this request is queued, and start before submission, so
                // onSubmitted sees the state and timing from before the submit.
                val busy = queue().isBusy()
                val start = System.currentTimeMillis()
                queue().submit(info, handler, requestCode) { request ->
                    onSubmitted(start, busy, requestHandler, action, requestCode, callerCallback, request)
                }
            }
        }

        // With a ReentrantLock, the monitor guard wraps the lock. With any other lock object,
        // synchronization wraps the guard.
        return if (lock != null) {
            monitor.guarded(timeout = null) { lock.withLock { submit() } }
        } else {
            synchronized(monitor.lockObject()) {
                monitor.guarded(timeout = null) { submit() }
            }
        }
    }

    /**
     * Submits [action] with [requestCode] and [options].
     */
    fun submitRequestWithOptions(
        action: A,
        requestCode: Long?,
        options: RequestHandlerOnRequestOptions?,
    ): Boolean =
        submitRequest(action, 200, requestCode) { given ->
            onRequestOptions(options, given)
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
        // Nothing is scheduled when no activity is resumed. The caller gets false and must handle
        // the request itself.
        val resumed = clientManager.resumedActivity != null
        if (resumed) {
            val channelId = request.channel().id()
            // The schedule key is built from the channel id.
            queue().schedule(delay, "mrib:$channelId") {
                resumeRequest(clientManager, request, channelId, detailedCode)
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
        val lock = monitor.lockObject() as? ReentrantLock
        return if (lock != null) {
            monitor.guarded(timeout = null) { lock.withLock { performAbort(request, failure, aborted) } }
        } else {
            synchronized(monitor.lockObject()) {
                monitor.guarded(timeout = null) { performAbort(request, failure, aborted) }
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
        // The request's own abort handler wins over the client's. With neither, nothing is
        // dispatched and the method returns true.
        val abortHandler = request.abortHandler() ?: client.handlerOf(request, RequestHandlerOnAbort::class.java)
        if (abortHandler != null) {
            try {
                val dispatch = Dispatch
                // With no callback id for the current dispatch, this throws. The catch below then
                // dispatches a failure under callback id 320 and returns false.
                val id = dispatch.callbackIdOf(dispatch.current(), null)
                    ?: throw withClient(IllegalStateException("!callback", null), currentClient())
                val callbackName = CallbackNames.nameOf(id, true)
                val handler = dispatch.currentHandler()
                val onHandler = dispatch.isCurrent(handler)
                val async = !onHandler
                val execThread = handler as? ExecThread

                // runs the abort handler unless the request has been disposed meanwhile
                fun execute() {
                    val disposed = isDisposed(request, false)
                    // Callback id 110 is dispatched even for a disposed request. Every other id is
                    // only logged at level 5 once the request is disposed.
                    if (!disposed || id == 110) {
                        request.callbackIds()?.add(id)
                        val start = System.currentTimeMillis()
                        try {
                            val aborted = request.aborted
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
                        if (disposedLogger != null && disposedLogger.isLoggable(5)) {
                            val message = try {
                                val text = request.toString()
                                val requestId = request.id
                                val detail = "!dispatch: " + callbackName + " ~ " + (requestId ?: text)
                                disposedLogger.message(
                                    withClient(IllegalStateException(detail, null), dispatch.client()),
                                    "Cannot dispatch, disposed: %s ~ %s",
                                    arrayOf<Any?>(callbackName, text),
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (message != null) {
                                disposedLogger.log(disposedLogger.tag(), 5, message)
                            }
                        }
                    }
                }

                if (execThread != null && !execThread.threadNaming) {
                    execute()
                } else {
                    val key = "$id-" + request.channel()
                    val name = (execThread?.name ?: "renbeza-thread") + if (!onHandler) "!" else ""
                    runOnThread(key, name) { execute() }
                }
                return true
            } catch (e: Throwable) {
                log.write(6, e, "Dispatch abort raised %s: %s -> %s", arrayOf<Any?>(errorIdOf(e), request, this))
                // An existing FailureException is passed on as is. Any other throwable is wrapped
                // into a failure tagged with callback id 320.
                val reason = e as? FailureException ?: createFailure(request, "request abort", e, callbackId)
                dispatchFailure(request, failure = reason, foreground = moveToForeground, callbackId = callbackId)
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
        val result = request.messageHandler().handle(request, messageId, data)
        // Both a non-null payload and an ActionDescriptor.Result are required. Otherwise nothing
        // is dispatched and the result is false.
        if (data != null && result is ActionDescriptor.Result) {
            val (value, failure) = request.normalize(data, result.payload())
            var id = callbackId
            val block: () -> Unit
            // A normalization failure replaces the caller's callback. It is dispatched under id
            // 110, and the foreground flag is true when the request is not visible.
            if (failure != null) {
                block = {
                    dispatchFailure(request, null, failure, !request.isVisible(false))
                }
                id = 110
            } else {
                block = { callback(result, value as T) }
            }
            dispatchCallback(request, id, immediate = false, block = block)
            return true
        }
        return false
    }

    /**
     * Whether the receiver is only compared by equality.
     */
    fun Any?.equalsOnly(): Boolean =
        this != null && isValueType(this) || this is String

    /**
     * Returns the applicable [Handler] to be used for invoked callbacks.
     */
    fun resolveHandler(action: Action<*>): Handler {
        val handled = action as? Handled
        // A handler set on the action wins over the client default.
        val handler = handled?.handler ?: client.clientOptions.handler
        val execThread = handler as? ExecThread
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
        return descriptorOf(request.action as A)
    }

    /**
     * Returns a descriptor for the specified [type], or `null` if none applies.
     */
    abstract fun findState(type: Class<out A>, internal: Boolean): ActionDescriptor<A>?

    /**
     * Validates the client state, including device time skew for [validation] `2`.
     */
    fun validate(validation: Int): ClientFailure? {
        // A client state failure is returned before the skew and integrator checks run.
        val failure = checkState(validation)
        if (failure != null) {
            return failure
        }
        val client = this.client
        // The skew check runs only for validation 2 and only while the client manager has no
        // quarantine time set. Validation 1 goes straight to the integrator check.
        if (client.clientManager.quarantinedUntil == null && validation == 2) {
            val skew = client.clockSkew()
            if (skew != null) {
                val minutes = skew.offset(TimeUnit.MINUTES)
                // Offsets from -240 to 720 minutes inclusive are accepted. For example, an offset
                // of 800 minutes fails with code 330, detailed code 199 and reason code 170. A
                // zero offset never reaches the sign test.
                if (minutes < -240L || minutes > 720L) {
                    // Offsets that fail are never zero, so "<" marks a positive offset and ">" a
                    // negative one.
                    val sign = if (minutes.sign >= 0) "<" else ">"
                    val message = "device time skewed " + minutes + "m: " + ClockSkew.format(skew.localTime()) + " " +
                        sign + " " + ClockSkew.format(skew.remoteTime()) + " (" + skew.source() + ")"
                    return ClientFailure(
                        code = 330,
                        detailedCode = 199,
                        reasonCode = 170,
                        tier = Tier.LOCAL,
                        message = message,
                    )
                }
            }
        }
        val clientManager = client.clientManager
        val integratorId = clientManager.integratorId()
        val integratorName = clientManager.integratorName()
        val versionCodes = clientManager.versionCodes()
        val environment = clientManager.environment()
        // Only reached when the state and skew checks pass. The integrator id, name, version codes
        // and environment are read fresh on each call.
        return client.clientManager.validate(
            integratorId,
            integratorName,
            versionCodes,
            environment,
            validation = validation,
        )
    }
}

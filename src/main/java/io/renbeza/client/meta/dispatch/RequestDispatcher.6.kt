package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.bundle.Action2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.util.Disposal
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.schedule
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A : Action<*>> internal constructor() : Manager<A>,
    ActionSink<A>,
    Labeled,
    DispatchListener {

    abstract val client: Client2

    abstract val monitor: Synchronizer

    abstract val lazyCache: Lazy<Action2<A>>

    abstract val log: DelegatingLogger

    // The client's registered handler (callback 300) sees the request first, then onRequest (callback 10).
    // Each runs inline on an exec thread without thread naming, else it is scheduled on a named thread.
    @Suppress("DEPRECATION")
    fun dispatchRequest(request: ManagedRequest?, onRequest: RequestHandlerOnRequest) {
        var callbackId = 300
        try {
            if (log.isLoggable(4)) {
                // Formatting is guarded because it calls toString on the request. A failure there
                // drops the entry instead of aborting dispatch.
                val entry = try {
                    log.format("Request obtained: %s -> %s", request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.emit(log.tag(), 4, entry)
                else if (entry != null) log.print(log.tag(), 4, entry)
            }

            val handler = client.findHandler(request, RequestHandlerOnRequest::class.java)
            if (handler != null) {
                if (request != null) {
                    val handlerLabel = CallbackRegistry.label(300, true)
                    val handlerThreadHandler = Dispatch.handler()
                    val handlerCurrent = Dispatch.isCurrentThread(handlerThreadHandler)
                    val handlerForeign = !handlerCurrent
                    val handlerThread = handlerThreadHandler as? ExecThread
                    // The handler runs inline only on an ExecThread with thread naming off.
                    // Otherwise it is scheduled, and the task name keeps the callback id and the
                    // request serial apart, for example "300-" followed by the serial.
                    if (handlerThread != null && !handlerThread.threadNaming) {
                        // Disposal is checked just before the handler would run. A disposed
                        // request gets only a level-5 log entry and is never handed to the
                        // handler.
                        val disposed = Disposal.isDisposed(request, false)
                        if (disposed) {
                            val dispatchLog = Dispatch.log
                            if (dispatchLog != null && dispatchLog.isLoggable(5)) {
                                val entry = try {
                                    val text = request.toString()
                                    val id = request.id
                                    dispatchLog.format(
                                        ErrorFactory.bind(
                                            IllegalStateException("!dispatch: $handlerLabel ~ ${id ?: text}", null),
                                            Dispatch.client
                                        ),
                                        "Cannot dispatch, disposed: %s ~ %s", handlerLabel, text
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (entry is LogMessage) dispatchLog.emit(dispatchLog.tag(), 5, entry)
                                else if (entry != null) dispatchLog.print(dispatchLog.tag(), 5, entry)
                            }
                        } else {
                            // Callback 300 stays in the pending set only while the handler runs.
                            // The finally block removes it even when the handler throws.
                            request.pendingCallbacks()?.add(300)
                            val start = System.currentTimeMillis()
                            try {
                                handler.onRequest(request)
                            } catch (e: Throwable) {
                                // A handler exception is not thrown from here. It is stored as a
                                // pending error with rethrow set to false, and Dispatch.finish
                                // decides what happens to it.
                                Dispatch.setPendingError(e to false)
                            } finally {
                                // The pending error is read in finally, so it also picks up an
                                // error the handler recorded itself without throwing.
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
                        // The "!" suffix marks a task that was scheduled from a thread other than
                        // the dispatch handler's own thread.
                        schedule("300-" + request.serial(), threadName + (if (!handlerCurrent) "!" else "")) {
                            // Disposal is checked again inside the task because the request may be
                            // disposed between scheduling and running.
                            val disposed = Disposal.isDisposed(request, false)
                            if (disposed) {
                                val dispatchLog = Dispatch.log
                                if (dispatchLog != null && dispatchLog.isLoggable(5)) {
                                    val entry = try {
                                        val text = request.toString()
                                        val id = request.id
                                        dispatchLog.format(
                                            ErrorFactory.bind(
                                                IllegalStateException("!dispatch: $handlerLabel ~ ${id ?: text}", null),
                                                Dispatch.client
                                            ),
                                            "Cannot dispatch, disposed: %s ~ %s", handlerLabel, text
                                        )
                                    } catch (e: Throwable) {
                                        null
                                    }
                                    if (entry is LogMessage) dispatchLog.emit(dispatchLog.tag(), 5, entry)
                                    else if (entry != null) dispatchLog.print(dispatchLog.tag(), 5, entry)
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

            // From here on a failure is reported against callback 10 rather than 300, so the catch
            // below attributes it to the stage that was running.
            callbackId = 10
            // A null request reaches only the log entry and the handler lookup. No callback runs
            // for it.
            if (request == null) return
            val label = CallbackRegistry.label(10, true)
            val threadHandler = Dispatch.handler()
            val current = Dispatch.isCurrentThread(threadHandler)
            val foreign = !current
            val thread = threadHandler as? ExecThread
            // This is the same inline rule as for the handler, written as its negation: schedule
            // unless this is an ExecThread with thread naming off.
            if (thread == null || thread.threadNaming) {
                val threadName = thread?.name ?: "acme-thread"
                schedule("10-" + request.serial(), threadName + (if (!current) "!" else "")) {
                    val disposed = Disposal.isDisposed(request, false)
                    if (disposed) {
                        val dispatchLog = Dispatch.log
                        if (dispatchLog != null && dispatchLog.isLoggable(5)) {
                            val entry = try {
                                val text = request.toString()
                                val id = request.id
                                dispatchLog.format(
                                    ErrorFactory.bind(
                                        IllegalStateException("!dispatch: $label ~ ${id ?: text}", null),
                                        Dispatch.client
                                    ),
                                    "Cannot dispatch, disposed: %s ~ %s", label, text
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (entry is LogMessage) dispatchLog.emit(dispatchLog.tag(), 5, entry)
                            else if (entry != null) dispatchLog.print(dispatchLog.tag(), 5, entry)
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
                // Callback 10 now runs in the scheduled task, so it must not also run inline
                // below.
                return
            }

            // At this point the thread is a non-null ExecThread with thread naming off, so
            // onRequest runs inline.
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

            // A disposed request only produces a level-5 entry here, and nothing at all when
            // Dispatch.log is absent.
            val dispatchLog = Dispatch.log ?: return
            if (!dispatchLog.isLoggable(5)) return
            val entry = try {
                val text = request.toString()
                val id = request.id
                dispatchLog.format(
                    ErrorFactory.bind(
                        IllegalStateException("!dispatch: $label ~ ${id ?: text}", null),
                        Dispatch.client
                    ),
                    "Cannot dispatch, disposed: %s ~ %s", label, text
                )
            } catch (e: Throwable) {
                null
            }
            if (entry is LogMessage) dispatchLog.emit(dispatchLog.tag(), 5, entry)
            else if (entry != null) dispatchLog.print(dispatchLog.tag(), 5, entry)

        } catch (err: Throwable) {
            log.write(6, err, "Dispatch request raised %s: %s -> %s",
                ErrorFactory.describe(err), request, this)

            // A FailureException is forwarded unchanged. Any other throwable is converted using
            // the callback id of the stage that failed.
            val failure = if (err is FailureException) err else handleException(request, "request", err, callbackId)
            dispatchFailure(request, failure = failure, flag = false, callbackId = callbackId)
        }
    }

    @Suppress("SameParameterValue")
    fun dispatchCallback(request: ManagedRequest, onResponse: ResponseCallback<*>?, block: () -> Unit) {
        try {
            block.invoke()

        } catch (err: Throwable) {
            // The failing callback is identified by onResponse when one is given, otherwise by the
            // callback id Dispatch currently tracks. If no label is registered, "callback" is
            // used.
            val callbackId = onResponse?.responseTo() ?: Dispatch.callbackId()

            val callbackLabel = CallbackRegistry.label(callbackId, true)
                    ?: "callback"
            log.write(6, err, "Dispatch %s raised %s: %s -> %s",
                callbackLabel, ErrorFactory.describe(err), request, this)

            val failure = if (err is FailureException) err else handleException(request, callbackLabel, err, callbackId)
            // With a response callback the failure goes back through it. Without one it is
            // dispatched as a request failure.
            if (onResponse != null) onResponse.failWithReason(request, failure)
            else dispatchFailure(request, failure = failure, flag = false, callbackId = callbackId)
        }
    }

    fun dispatchMessage(
        request: ManagedRequest,
        replyTo: Envelope,
        message: Any?,
        callback: (ManagedRequest, Envelope, Any?, Any?) -> Unit
    ) {
        fun execute() {
            // A failure from the await check is reported under callback 110, and the message
            // callback is not invoked.
            val failure = createFailure(request, Await.check(request, replyTo, false))

            if (failure != null) request.runCallback(110) { dispatchFailure(request, failure = failure) }
            else handleCallback(request, replyTo, message) { _, _, _, _, result, reason, _ ->
                callback(request, replyTo, result, reason)
            }
        }

        val sync = monitor
        val lock = sync.lock() as? ReentrantLock
        // With a ReentrantLock, the scheduled task holds the lock while it executes. With any
        // other lock object, only the scheduling call is made inside the monitor, and the task
        // does not take the lock.
        if (lock != null) {
            sync.schedule(threadName = null) { lock.withLock { execute() } }
            return
        }
        synchronized(sync.lock()) {
            sync.schedule(threadName = null) { execute() }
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
            // Ordinary messages are logged at level 3 and ClientFailure messages at level 5.
            val level = if (message !is ClientFailure) 3 else 5
            if (log.isLoggable(level)) {
                val entry = try {
                    log.format("Callback: %s = %s -> %#s: %s", callbackId, message, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.emit(log.tag(), level, entry)
                else if (entry != null) log.print(log.tag(), level, entry)
            }

            val handled = handleCallbackMessage(request, replyTo, message, callback)
            // Null from handleCallbackMessage is logged as ignored at level 4, false at level 5,
            // and true is not logged.
            val ignoredLevel = if (handled == null) 4 else 5
            if (handled != true && log.isLoggable(ignoredLevel)) {
                val entry = try {
                    log.format("Callback ignored: %s -> %#s: %s", callbackId, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.emit(log.tag(), ignoredLevel, entry)
                else if (entry != null) log.print(log.tag(), ignoredLevel, entry)
            }

        } catch (err: Throwable) {
            // A FailureException is passed on without a log entry here.
            if (err !is FailureException && log.isLoggable(6)) {
                val entry = try {
                    log.format(err, "Dispatch callback raised %s: %s -> %s: %s",
                        ErrorFactory.describe(err), callbackId, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogMessage) log.emit(log.tag(), 6, entry)
                else if (entry != null) log.print(log.tag(), 6, entry)
            }

            val failure = if (err is FailureException) err else handleException(request, "callback", err, message = callbackId)
            // On error the callback receives null for result and the failure in the reason slot,
            // with the final flag false.
            callback.invoke(request, replyTo, null, null, null, failure, false)
        }
    }

}

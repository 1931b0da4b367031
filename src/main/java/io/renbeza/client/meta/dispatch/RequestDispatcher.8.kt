package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.cache.ActionCache
import io.renbeza.client.meta.core.ClientLog
import io.renbeza.client.meta.log.LogEntry
import io.renbeza.client.meta.remote.MessageId
import io.renbeza.client.meta.remote.References
import io.renbeza.client.meta.remote.RequestReference
import io.renbeza.client.meta.sync.Lifecycle
import io.renbeza.client.meta.sync.Monitor
import io.renbeza.client.meta.sync.Synchronizable
import io.renbeza.client.meta.sync.runGuarded
import io.renbeza.client.meta.sync.runNamed
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Runs an action's success and final callbacks on the current dispatch context, records
 * per-callback stats on the request and handler, and answers remote callbacks by looking up stored
 * requests.
 */
abstract class RequestDispatcher<A : Action<*>>(
    @JvmField val client: ClientContext,
    @JvmField val monitor: Monitor,
    @JvmField val log: ClientLog,
    @JvmField val activityPolicy: ActivityPolicy,
    @JvmField val lazyCache: Lazy<ActionCache<A>>
) : Manager<A>, RequestTracker<A>, Synchronizable, FailureProvider {

    fun dispatchSuccess(request: ActionRequest, result: Any?, moveToForeground: Boolean) {
        // A failure raised while dispatching is reported under this fixed id, not under the
        // callback id resolved below.
        val requestId = 100
        if (moveToForeground) tryResumeActivity(request, "app-switch - dispatch success")

        val logger = getLog()
        if (logger != null && logger.isEnabled(4)) {
            var entry: Any? = null
            // A failure while building the entry is swallowed, so logging never stops the
            // dispatch; a non-LogEntry result is printed instead of written.
            try {
                entry = logger.entry("Request success: %s -> %s", arrayOf(request, result))
            } catch (_: Throwable) {
            }
            if (entry is LogEntry) {
                logger.write(logger.tag(), 4, entry)
            } else if (entry != null) {
                logger.print(logger.tag(), 4, entry, arrayOf())
            }
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val action = request.action as Action<Any?>
            val dispatch = CallbackContext
            // With no current callback id this throws, and the outer catch then fails the request
            // instead of running onSuccess.
            val callbackId: Int = dispatch.callbackId(dispatch.current(), null)
                ?: throw Failures.attach(IllegalStateException("!callback", null), DefaultContext.current())
            val callbackName = CallbackNames.describe(callbackId, true)
            val handler = dispatch.handler()
            val onDispatchThread = dispatch.isDispatchThread(handler)
            val foreign = !onDispatchThread
            val dispatchHandler = handler as? DispatchHandler

            // Runs the success callback and records its stats, or only logs if the request is disposed.
            fun execute() {
                val disposed = Lifecycle.isDisposed(request, false)
                // A disposed request still runs the callback when the resolved id is 110; for any
                // other id the call is dropped and only logged at level 5.
                if (disposed && callbackId != 110) {
                    val disposedLog = dispatch.logger()
                    if (disposedLog == null || !disposedLog.isEnabled(5)) return
                    var entry: Any? = null
                    try {
                        val text = request.toString()
                        val id = request.id
                        val message = "!dispatch: " + callbackName + " ~ " + (id ?: text)
                        entry = disposedLog.failureEntry(
                            Failures.attach(IllegalStateException(message, null), dispatch.context()),
                            "Cannot dispatch, disposed: %s ~ %s",
                            arrayOf(callbackName, text)
                        )
                    } catch (_: Throwable) {
                    }
                    if (entry is LogEntry) {
                        disposedLog.write(disposedLog.tag(), 5, entry)
                    } else if (entry != null) {
                        disposedLog.print(disposedLog.tag(), 5, entry, arrayOf())
                    }
                    return
                }

                request.activeCallbacks()?.add(callbackId)
                val start = System.currentTimeMillis()
                try {
                    try {
                        action.onSuccess(request, result)
                    } catch (failure: Throwable) {
                        // The failure is parked with rethrow false, and complete() below decides
                        // what happens to it after the stats are written.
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

            // Threads are renamed unless a DispatchHandler opts out; for id 110 and serial 7 this
            // gives "110-7", and the name gets a trailing "!" off the dispatch thread.
            if (dispatchHandler == null || dispatchHandler.threadNaming) {
                val threadId = "$callbackId-${request.serial()}"
                val threadName = dispatchHandler?.name ?: "acme-thread"
                runNamed(threadId, threadName + (if (!onDispatchThread) "!" else "")) { execute() }
            } else {
                execute()
            }
        } catch (e: Throwable) {
            try {
                // If even logging fails, the final callback still runs before the logging failure
                // propagates, and the request is not failed.
                getLog().log(6, e, "Dispatch success raised %s: %s -> %s", arrayOf(Failures.describe(e), result, this))
            } catch (logFailure: Throwable) {
                dispatchFinal(request.requestCode, request, result)
                throw logFailure
            }
            // A FailureException is passed on as it is; any other throwable is wrapped.
            val failure: Any = e as? FailureException ?: createFailure(request, "success", e, requestId, result)
            failRequest(request, failure = failure, moveToForeground = moveToForeground, callbackId = requestId)
            // A failed dispatch does not reach dispatchFinal here.
            return
        }
        // Reached only when the success path completed without throwing out of the try.
        dispatchFinal(request.requestCode, request, result)
    }

    fun dispatchFinal(requestCode: Long?, action: Action<*>?, produced: Any?) {
        // With no RequestHandlerOnFinal registered for the action, nothing happens, not even
        // logging.
        val callback = client.handler(action, RequestHandlerOnFinal::class.java) ?: return

        val logger = getLog()
        val noCode: Any = "no code"
        if (logger != null && logger.isEnabled(2)) {
            var entry: Any? = null
            try {
                entry = logger.entry(
                    "Action final, no request: %s = %s -> %s",
                    arrayOf(requestCode ?: "no code", action, this)
                )
            } catch (_: Throwable) {
            }
            if (entry is LogEntry) {
                logger.write(logger.tag(), 2, entry)
            } else if (entry != null) {
                logger.print(logger.tag(), 2, entry, arrayOf())
            }
        }

        try {
            val dispatch = CallbackContext
            // A null action is only logged, never dispatched.
            if (action == null) return
            val callbackId = 350
            val callbackName = CallbackNames.describe(callbackId, true)
            val handler = dispatch.handler()
            val onDispatchThread = dispatch.isDispatchThread(handler)
            val foreign = !onDispatchThread
            val dispatchHandler = handler as? DispatchHandler
            // The action need not be an ActionRequest; stats then go only to the handler's
            // execStats.
            val request = action as? ActionRequest

            // Runs the final callback and records its stats, or only logs if the action is disposed.
            fun execute() {
                val disposed = Lifecycle.isDisposed(action, false)
                // Unlike the success path, a disposed action never gets its final callback.
                if (!disposed) {
                    request?.activeCallbacks()?.add(callbackId)
                    val start = System.currentTimeMillis()
                    try {
                        try {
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
                    entry = disposedLog.failureEntry(
                        Failures.attach(IllegalStateException(message, null), dispatch.context()),
                        "Cannot dispatch, disposed: %s ~ %s",
                        arrayOf(callbackName, text)
                    )
                } catch (_: Throwable) {
                }
                if (entry is LogEntry) {
                    disposedLog.write(disposedLog.tag(), 5, entry)
                } else if (entry != null) {
                    disposedLog.print(disposedLog.tag(), 5, entry, arrayOf())
                }
            }

            if (dispatchHandler == null || dispatchHandler.threadNaming) {
                // Without a request there is no serial, so the thread id is just "350".
                val threadId = if (request == null) callbackId.toString() else "$callbackId-${request.serial()}"
                val threadName = dispatchHandler?.name ?: "acme-thread"
                runNamed(threadId, threadName + (if (!onDispatchThread) "!" else "")) { execute() }
                return
            }
            execute()
        } catch (e: Throwable) {
            // Failures here are only logged; the request is never failed from this path.
            getLog().log(
                6, e, "Dispatch final raised %s: %s = %s -> %s",
                arrayOf(Failures.describe(e), requestCode ?: noCode, action, this)
            )
        }
    }

    fun sendCallback(reference: RequestReference?,
                     exactOnly: Boolean,
                     messageId: MessageId?,
                     callback: (ActionRequest?, FailureInfo?) -> Unit) {
        // Without a reference no lookup is done and the callback gets a failure right away.
        if (reference == null) {
            callback(
                null,
                FailureInfo(type = 320, code = 1090, tier = Tier.REMOTE, message = "no request id for callback")
            )
            return
        }

        // Finds the request, and tells whether a response may still be sent for it.
        fun findRequest(): Pair<ActionRequest?, Boolean> {
            val snapshot = requestStore().snapshot()
            val alternativeKey = References.alternativeKey(reference)
            // Active requests are tried by exact name first, then by the alternative key unless
            // exactOnly.
            var request = snapshot.active()[reference.name] as ActionRequest?
            if (request == null) {
                request = if (exactOnly) null else snapshot.active()[alternativeKey] as ActionRequest?
            }
            var respond = true
            if (request == null) {
                var entry = snapshot.completed()[reference.name] as RequestEntry<*>?
                if (entry == null) {
                    entry = if (exactOnly) null else snapshot.completed()[alternativeKey] as RequestEntry<*>?
                }
                // Only a completed entry past NOT_PROCESSED suppresses the response; a request
                // found nowhere still gets one.
                if (entry != null && entry.state() > RequestState.NOT_PROCESSED) {
                    val logger = getLog()
                    if (logger != null && logger.isEnabled(4)) {
                        var logEntry: Any? = null
                        try {
                            logEntry = logger.entry("Already completed, ignoring: %s", arrayOf(entry))
                        } catch (_: Throwable) {
                        }
                        if (logEntry is LogEntry) {
                            logger.write(logger.tag(), 4, logEntry)
                        } else if (logEntry != null) {
                            logger.print(logger.tag(), 4, logEntry, arrayOf())
                        }
                    }
                    respond = false
                }
            }
            return Pair(request, respond)
        }

        // A ReentrantLock is taken inside runGuarded, while any other sync target is locked around
        // runGuarded.
        val lock = monitor.syncTarget() as? ReentrantLock
        val (request, respond) = if (lock != null) {
            monitor.runGuarded(ticket = null) { lock.withLock { findRequest() } }
        } else {
            synchronized(monitor.syncTarget()) {
                monitor.runGuarded(ticket = null) { findRequest() }
            }
        }
        // The callback runs outside the lock; when respond is false it receives a null failure.
        callback(request, if (respond) failureOf(request, Reasons.forMessage(request, messageId, false)) else null)
    }
}

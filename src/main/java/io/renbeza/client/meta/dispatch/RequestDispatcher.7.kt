package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle.Action2
import io.renbeza.client.meta.concurrent.Monitored
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.concurrent.isDisposed
import io.renbeza.client.meta.concurrent.locked
import io.renbeza.client.meta.concurrent.withThreadName
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.keys.ActivityPolicy
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A : Action<*>>(
    val client: Client2,
    val monitor: Synchronizer,
    open val log: DelegatingLogger,
    val activityPolicy: ActivityPolicy,
    val lazyCache: Lazy<Action2<A>>,
) : Manager<A>, DelegatingInfra<A>, Monitored, DispatchListener {

    fun dispatch(request: ManagedRequest?, failure: Any?, callback: CallerCallback<Request>) {
        // Computed once, before any handler runs; null when no failure was given.
        val finalFailure = failure?.let {
            finishFailure(createFailure(it), request?.info?.isLocal() == true)
        }
        var err = 0

        // Runs the block for the given callback id, on a named thread unless the handler opts out of thread naming.
        fun dispatchOn(id: Int, request: ManagedRequest, block: () -> Unit) {
            val scenario = CallbackIds.describeCode(id, true)
            val handler = CallbackRegistry.handler
            val ownHandler = CallbackRegistry.isOwnHandler(handler)
            val async = !ownHandler
            val named = handler as? NamedHandler

            // Executes the block and records its stats, or logs when the request is already disposed.
            fun execute() {
                val disposed = isDisposed(request, false)
                // A disposed request skips the block and only logs, except for callback id 110,
                // which always runs.
                if (!disposed || id == 110) {
                    request.dispatching?.add(id)
                    val start = System.currentTimeMillis()
                    try {
                        block()
                    } catch (e: Throwable) {
                        // The throwable is stored instead of propagated, so stats and completion
                        // below still run; `false` is passed as the rethrow flag for a caught
                        // error.
                        CallbackRegistry.pendingError = e to false
                    } finally {
                        // This reads `pendingError` whether it was set by the catch above or by
                        // the block itself.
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
                    if (registryLog != null && registryLog.isLoggable(5)) {
                        // Formatting is guarded because `toString()` on the request may throw. A
                        // failed format drops the log line instead of aborting dispatch.
                        val message: Any? = try {
                            val text = request.toString()
                            val requestId = request.id
                            val reason = "!dispatch: " + scenario + " ~ " + (requestId ?: text)
                            registryLog.formatError(
                                IllegalStateException(reason, null).withClient(CallbackRegistry.client),
                                "Cannot dispatch, disposed: %s ~ %s",
                                arrayOf(scenario, text)
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            registryLog.write(registryLog.tag, 5, message)
                        } else if (message != null) {
                            registryLog.writeFormatted(registryLog.tag, 5, message, arrayOf())
                        }
                    }
                }
            }

            if (named != null && !named.threadNaming) {
                execute()
            } else {
                val threadName = named?.name ?: "renbeza-thread"
                // Built from the callback id and request sequence, e.g. id 10 and sequence 7 give
                // "10-7". A trailing "!" marks a handler that is not the registry's own, which is
                // the async case.
                withThreadName("$id-${request.sequence}", threadName + (if (!ownHandler) "!" else "")) {
                    execute()
                }
            }
        }

        try {
            if (request != null) {
                err = 300

                val logger = log
                if (logger != null && logger.isLoggable(4)) {
                    val message: Any? = try {
                        logger.formatMessage("Request obtained: %s -> %s", arrayOf(request, this))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.write(logger.tag, 4, message)
                    } else if (message != null) {
                        logger.writeFormatted(logger.tag, 4, message, arrayOf())
                    }
                }

                val handler = client.getHandler(request, RequestHandlerOnRequest::class.java)
                if (handler != null) {
                    dispatchOn(300, request) { handler.onRequest(request) }
                }
            }

            // 10 is the caller-callback stage for a present request, and 110 is the stage without
            // one. When the request is null, the callback is never invoked.
            val id = if (request != null) 10 else 110
            // `err` tracks the current stage (300 for onRequest, then 10), so the catch below
            // reports where dispatch failed.
            err = id
            if (request == null) {
                return
            }
            dispatchOn(id, request) { callback.invoke(request, finalFailure) }
        } catch (e: Throwable) {
            log.log(6, e, "Dispatch request raised %s: %s -> %s", arrayOf(describe(e), request, this))
            dispatchFailure(
                request,
                failure = (e as? FailureException) ?: requestFailure(request, "request", e, err),
                abort = false,
                state = err
            )
        }
    }

    fun applyResult(request: ManagedRequest, result: Any?, failure: Any?) {
        // The options are marked dirty before resolving, whichever mode follows.
        request.options.markDirty(2)

        val tracker = client.clientManager.scopeTracker
        val tag = tracker.currentScope()

        // Resolves the outcome under the monitor; mode 1 and 2 publish it, 3 delays it, 0 publishes nothing.
        fun resolve(): Pair<Int, Any?> {
            val actionRecord = requestStore.state.active[request.id]
            var mode = 2
            if (request.state.final) {
                val reported = toClientFailure(failure, true)
                // A quick-granted abort never substitutes the stored abort failure. Otherwise,
                // when the stored failure has the same detailed code as the reported one, it is
                // published with mode 1.
                val abortFailure = if (request.state == RequestState.ABORTED &&
                    request.aborted != RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                ) {
                    FailureUtil.failure(actionRecord?.failure)
                } else {
                    null
                }
                if (abortFailure != null && abortFailure.detailedCode == reported?.detailedCode) {
                    return 1 to abortFailure
                }
                val current = toClientFailure(failure, true)
                // Expected remote failures are logged at level 3, everything else at level 5.
                val level = if (current != null && current.isExpected() && current.origin == Tier.REMOTE) 3 else 5
                val logger = log
                if (logger != null && logger.isLoggable(level)) {
                    val message: Any? = try {
                        logger.formatMessage(
                            "Request already %s, ignoring result: '%s' -> %s: %s",
                            arrayOf(request.state.name.lowercase(Locale.ROOT), tag, request, failure ?: result)
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.write(logger.tag, level, message)
                    } else if (message != null) {
                        logger.writeFormatted(logger.tag, level, message, arrayOf())
                    }
                }
                // Mode 0 from here returns before settle/advance, so the already-final state is
                // left untouched.
                return 0 to null
            }

            // Once the action record is COMPLETED, its stored outcome wins over the incoming
            // result or failure. A stored ClientFailure means FAILED, anything else means
            // SUCCEEDED.
            val completeState = if (actionRecord?.finalState == RequestState.COMPLETED) {
                val previous = actionRecord.failure
                if (previous is ClientFailure) {
                    val logger = log
                    if (logger != null && logger.isLoggable(3)) {
                        val message: Any? = try {
                            val overridden: Pair<Boolean, Throwable?> = if (previous.sameAs(failure)) {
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
                                logger.formatMessage(
                                    "Request already failed: '%s' -> %s: %s",
                                    arrayOf(tag, request, previous)
                                )
                            } else {
                                logger.formatError(
                                    cause,
                                    "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                    arrayOf(tag, request, failure, previous)
                                )
                            }
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            logger.write(logger.tag, 3, message)
                        } else if (message != null) {
                            logger.writeFormatted(logger.tag, 3, message, arrayOf())
                        }
                    }
                    // The chunked flag carries through and forces mode 0 below.
                    Triple(RequestState.FAILED, previous, request.chunked)
                } else {
                    val completed = previous ?: result
                    val logger = log
                    if (logger != null && failure != null && logger.isLoggable(3)) {
                        val message: Any? = try {
                            logger.formatError(
                                asThrowable(failure),
                                "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                arrayOf(tag, request, failure, completed)
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogMessage) {
                            logger.write(logger.tag, 3, message)
                        } else if (message != null) {
                            logger.writeFormatted(logger.tag, 3, message, arrayOf())
                        }
                    }
                    Triple(RequestState.SUCCEEDED, completed, false)
                }
            } else {
                Triple(
                    if (failure == null) RequestState.SUCCEEDED else RequestState.FAILED,
                    result ?: failure,
                    false
                )
            }
            val (finalState, finalResult, chunked) = completeState
            // 0 means no resumed deadline; a delayed result (mode 3) needs a non-zero deadline.
            val deadline = request.options.resumedDeadline ?: 0L

            if (chunked) {
                mode = 0
            } else if (tag == "B") {
                if (!request.info.isLocal()) {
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

            // The observer exists only for a delayed result: it publishes once resumed and reports
            // whether it did.
            val observer: ((Boolean, Boolean, Boolean) -> Boolean)? = if (mode >= 3) {
                { resumed, _, _ ->
                    if (resumed) {
                        publish(request, finalResult, result, failure, false)
                    }
                    resumed
                }
            } else {
                null
            }

            if (finalState.final) {
                settle(request, finalState, observer = observer, deadline = deadline)
            } else {
                advance(request, finalState, observer = observer, deadline = deadline)
            }
            return mode to finalResult
        }

        // A ReentrantLock monitor is held via `withLock`, any other lock object via
        // `synchronized`. Either way, resolve runs under `monitor.locked`.
        val lock = monitor.lock as? ReentrantLock
        val resolved = if (lock != null) {
            monitor.locked(owner = null) { lock.withLock { resolve() } }
        } else {
            synchronized(monitor.lock) {
                monitor.locked(owner = null) { resolve() }
            }
        }

        val (mode, outcome) = resolved
        // Modes 0 and 3 never publish here. Mode 3 leaves publishing to the observer registered in
        // resolve.
        if (mode != 1 && mode != 2) {
            if (mode != 3) {
                // An app-switch request that gets nothing to publish is aborted, so it does not
                // stay waiting.
                if (request.isAppSwitch()) {
                    abort(request, "app-switch - dispatch none")
                    return
                }
            } else {
                val logger = log
                if (logger != null && logger.isLoggable(3)) {
                    val message: Any? = try {
                        logger.formatMessage("Delaying result: '%s' -> %s: %s -> %s", arrayOf(tag, request, this, outcome))
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogMessage) {
                        logger.write(logger.tag, 3, message)
                    } else if (message != null) {
                        logger.writeFormatted(logger.tag, 3, message, arrayOf())
                    }
                }
            }
            return
        }
        // Publishing happens outside the monitor. Mode 1 passes true as the last argument, mode 2
        // passes false.
        publish(request, outcome, result, failure, mode == 1)
    }
}

package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.isTracked
import io.renbeza.client.meta.util.runNamed

abstract class RequestDispatcher<A : Action<*>> : Manager<A>, ActionSink<A>, Labeled, DispatchListener {

    @JvmField
    val client: Client2

    @JvmField
    val logDelegate: DelegatingLogger

    /**
     * Reports a failure to the action or handler and then calls dispatchFinal once. A throwable
     * while reporting is retried at most once, because the retry passes recurse = false.
     */
    fun dispatchFailure(action: A?, capabilities: Capabilities2? = null, requestCode: Long?, reason: Any, moveToForeground: Boolean, recurse: Boolean) {
        // With moveToForeground, clientCode is -1, so the "must remain in background" suffix is
        // left out of the logs.
        val clientCode = when (moveToForeground) {
            true -> {
                dispatchDescription(null, "app-switch - dispatch failure")
                -1
            }
            else -> client.clientManager.backgroundCount()
        }

        val time = System.currentTimeMillis()

        val internal = action as? InternalAction

        // For internal or managed actions the failure callback is suppressed, so its exceptions
        // are logged and not raised.
        val finish = internal != null || actionDescriptorOf(action)?.isManaged() == true

        val failure = createFailure(reason)

        val mustRemainInBackgroundString = when {
            clientCode > 0 -> ", must remain in background still ($clientCode)"
            else           -> ""
        }

        // Cleared when a recursive dispatch takes over completing the request.
        var complete = true

        try {
            try {
                failure.asFailureException().apply {
                    log.log(Log.ERROR, cause ?: this, "Failure%s: %#s -> %s: %s", mustRemainInBackgroundString, failure, action, this@RequestDispatcher)
                }

                // An internal action finishes the failure only when handleFailure returns true.
                if (internal != null) {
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
                            action.runCallback(110) {
                                onFailure(this@RequestDispatcher, null, failure)
                            }
                        }
                    }
                }
            }
            catch (e: FailureException) {
                // With no failure handler configured, the FailureException goes to the outer catch
                // and is rethrown.
                val failureHandler = client.clientOptions.failureHandler ?: throw e

                failureHandler.runCallback(110) {
                    onFailure(this@RequestDispatcher, null, failure)
                }
            }
        }
        catch (e: FailureException) {
            // Rethrown before the Throwable catch, so a FailureException never triggers the
            // recursive dispatch. dispatchFinal still runs in finally.
            throw e
        }
        catch (e: Throwable) {
            log.log(
                Log.ERROR, e, "Dispatch failure %s %s%s: %s -> %s: %s",
                if (recurse) "suppressed" else "raised", mustRemainInBackgroundString, shortDescription(e), failure, action, this
            )

            if (recurse) {
                // The recursive call runs its own dispatchFinal, so this frame skips it to avoid
                // finishing the request twice. Capabilities are not passed on.
                complete = false
                dispatchFailure(
                    action,
                    requestCode = requestCode,
                    reason = failureReason(null, "failure", e),
                    moveToForeground = moveToForeground,
                    recurse = false
                )
            }
        }
        finally {
            if (complete) {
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
            val description = if (name == null) toString() else "$name -> $this"

            CallbackRegistry.errorLogger()?.write(Log.ERROR, e, "Suppressed %s callback %s: %s", Entity.POS, shortDescription(e), description)
        }
    }

    // Runs the callback on the current thread, renaming the thread first unless the handler opts out of thread naming.
    private inline fun <T : Any> T.runCallback(callbackId: Int, crossinline block: T.() -> Unit) {
        val target = this
        val description = CallbackNames.describe(callbackId, true)
        val handler = CallbackRegistry.currentHandler()
        val current = CallbackRegistry.isCurrentThread(handler)
        val notCurrent = !current
        val namedHandler = handler as? NamedHandler
        val request = target as? ManagedRequest

        // The thread is renamed unless a named handler has turned thread naming off.
        if (namedHandler == null || namedHandler.threadNaming) {
            val tag = if (request == null) callbackId.toString() else "$callbackId-${request.requestId()}"
            val name = namedHandler?.name ?: "renbeza-thread"

            // A trailing "!" marks a callback run off the handler's own thread.
            runNamed(tag, name + (if (!current) "!" else "")) {
                execute(target, callbackId, request, notCurrent, namedHandler, description ?: "exec") { block() }
            }
        } else {
            execute(target, callbackId, request, notCurrent, namedHandler, "exec") { block() }
        }
    }

    // Executes the callback, recording its error and execution stats on the request and handler.
    private inline fun <T : Any> execute(target: T, callbackId: Int, request: ManagedRequest?, notCurrent: Boolean, handler: NamedHandler?, label: String, block: T.() -> Unit) {
        val tracked = isTracked(target, false)

        // Added here and removed in finally, so a throwing callback never stays pending.
        request?.pendingCallbacks()?.add(callbackId)

        val start = System.currentTimeMillis()

        try {
            target.block()
        }
        catch (e: Throwable) {
            // Recorded, not rethrown. The error reaches finishCallback with raised = false.
            CallbackRegistry.recordError(e to false)
        }
        finally {
            // Also collects an error the callback recorded itself.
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

    fun Request?.dispatchCallback(callbackId: Int, nowIfDispatching: Boolean, ifDisposed: Boolean, dispatch: () -> Unit) {
        val request = this as? ManagedRequest
        val handler = handlerFor(request)

        // A null result from dispatchNow means the callback was already dispatched inline.
        // Otherwise it is posted to the handler.
        if (nowIfDispatching && CallbackRegistry.dispatchNow(handler, callbackId, request, ifDisposed, dispatch) == null) {
            return
        }

        CallbackRegistry.post(handler, callbackId, request, ifDisposed = ifDisposed, dispatch = dispatch)
    }

}

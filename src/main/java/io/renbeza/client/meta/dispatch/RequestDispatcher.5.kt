package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.FailureHandler
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.RequestPolicy
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.execute
import io.renbeza.client.meta.util.schedule
import java.util.concurrent.locks.ReentrantLock

abstract class RequestDispatcher<A : Action<*>>(
  @JvmField val client: Client2,
  @JvmField val monitor: Synchronizer,
  @JvmField val log: DelegatingLogger
) : Manager<A>, ActionSink<A>, Labeled, DispatchListener {

  @Suppress("LongMethod", "ComplexMethod")
  fun dispatchFailure(
    request: Request?,
    result: Any? = null,
    reason: Any,
    moveToForeground: Boolean,
    callbackId: Int?,
    recurse: Boolean,
    stale: Boolean
  ) {
    val managed = request as? ManagedRequest
    // Captured before any callback runs, so the finish time reflects when the failure occurred and
    // not when its callback completed.
    val failureTime = System.currentTimeMillis()
    val internalFailure = createFailure(reason, managed, result, callbackId)

    // schedule delivery of the failure, guarded by the monitor's lock
    if (managed != null) {
      // When the monitor's lock is a ReentrantLock the delivery task gets the lock itself; any
      // other lock object is held with synchronized only while the task is scheduled.
      val lock = monitor.lockObject() as? ReentrantLock
      if (lock != null) {
        monitor.schedule(key = null, task = ReentrantLockDelivery(lock, null, managed, this, recurse, internalFailure))
      } else {
        synchronized(monitor.lockObject()) {
          monitor.schedule(key = null, task = LockedDelivery(managed, this, recurse, internalFailure))
        }
      }
    }

    // Moving to the foreground sets pending to -1, so the "remain in background" log suffix is
    // left empty.
    val pending = if (moveToForeground) {
      tryResumeActivity(managed, "app-switch - dispatch failure")
      -1
    } else {
      client.clientManager.pendingBackground()
    }

    val pendingBackground = if (pending > 0) ", must remain in background still ($pending)" else ""
    // A stale failure never reaches dispatchFinal in the finally block; a recursive dispatch also
    // clears this flag.
    var manageBackground = !stale
    // Stale failures are logged at level 5, all others at level 6.
    val backgroundNotManaged = if (stale) 5 else 6

    try {
      try {

        // obtain exception
        val exception = failure(internalFailure, managed)

        if (managed != null) {

          getLog().logDebugThrowable(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> %s: %s",
            pendingBackground, internalFailure, managed, this)

          val resultAction: ResultAction<*, *, *>? = managed.action as? ResultAction<*, *, *>
          // In the branch without a ResultAction this equals managed.info.handled.
          val callbackResult = resultAction != null || managed.info.handled

          if (resultAction != null) {
            try {
              val label = Describer.describe(110, true)
              val handler: Handler = CallbackRegistry.currentHandler()
              val onThread = CallbackRegistry.isCurrentThread(handler)
              val checkPolicy = !onThread
              val callbackHandler = handler as? ThreadHandler
              // Without a ThreadHandler, or when thread naming is on, the callback runs as a task
              // named "110-<requestId>"; the thread name gets a "!" suffix when called off the
              // handler's thread.
              if (callbackHandler == null || callbackHandler.threadNaming) {
                // run the callback as a task on a named thread
                execute("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else ""),
                  task = ResultDelivery(managed, 110, managed, checkPolicy, callbackHandler, label, resultAction, this, managed, internalFailure, failureTime))
              } else {
                // run the callback right here and record its execution stats
                val policyOk = RequestPolicy.check(managed, false)
                managed.pendingCallbacks?.add(110)
                val callbackStart = System.currentTimeMillis()
                try {
                  // finishFailure runs only when process returns true; otherwise the ResultAction
                  // leaves the request unfinished.
                  if (resultAction.process(this, managed, internalFailure, managed.capabilities)) {
                    finishFailure(internalFailure, true, failureTime)
                  }
                } catch (e: Throwable) {
                  // The error is not rethrown: it is parked in CallbackRegistry so that the
                  // finally block records it in the stats and passes it to finish.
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
              CallbackRegistry.logger()?.logThrowable(6, ctx, "Suppressed %s callback %s: %s", Entity.POS, describeError(ctx), target)
            }
          } else {
            // The failure is finished before onFailure runs, not after it as in the ResultAction
            // path.
            finishFailure(internalFailure, callbackResult, failureTime)
            // Only in this branch can an error from setting up the callback escape to the outer
            // catches (failure handler or recursive dispatch); the other branches log and suppress
            // it.
            if (!stale && !callbackResult) {
              // callback failures are raised
              val label = Describer.describe(110, true)
              val handler: Handler = CallbackRegistry.currentHandler()
              val onThread = CallbackRegistry.isCurrentThread(handler)
              val checkPolicy = !onThread
              val callbackHandler = handler as? ThreadHandler
              if (callbackHandler == null || callbackHandler.threadNaming) {
                execute("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else ""),
                  task = ActionDelivery(managed, 110, managed, checkPolicy, callbackHandler, label, this, managed, internalFailure))
              } else {
                val policyOk = RequestPolicy.check(managed, false)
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
              try {
                val label = Describer.describe(110, true)
                val handler: Handler = CallbackRegistry.currentHandler()
                val onThread = CallbackRegistry.isCurrentThread(handler)
                val checkPolicy = !onThread
                val callbackHandler = handler as? ThreadHandler
                if (callbackHandler == null || callbackHandler.threadNaming) {
                  execute("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else ""),
                    task = SuppressedActionDelivery(managed, 110, managed, checkPolicy, callbackHandler, label, this, managed, internalFailure))
                } else {
                  val policyOk = RequestPolicy.check(managed, false)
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
                CallbackRegistry.logger()?.logThrowable(6, ctx, "Suppressed %s callback %s: %s", Entity.POS, describeError(ctx), target)
              }
            }
          }
        } else {
          if (request == null) {
            getLog().logDebugThrowable(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> no request: %s",
              pendingBackground, internalFailure, this)
          } else {
            getLog().logDebugThrowable(backgroundNotManaged, exception.cause ?: exception, "Failure%s: %#s -> invalid request: %s -> %s",
              pendingBackground, internalFailure, request, this)
          }
          // Without a managed request the exception is rethrown; the catch below then rethrows it
          // to the caller, because the failure handler needs a managed request.
          throw exception
        }
      } catch (ctx: FailureException) {
        // try yielding failure to failure-handler
        val failureHandler: FailureHandler? = client.clientOptions.failureHandler
        // A FailureException goes to the failure handler only when one is configured and the
        // request is managed; otherwise it propagates, after dispatchFinal has run in the finally
        // block.
        if (failureHandler == null || managed == null) {
          throw ctx
        }
        val label = Describer.describe(110, true)
        val handler: Handler = CallbackRegistry.currentHandler()
        val onThread = CallbackRegistry.isCurrentThread(handler)
        val checkPolicy = !onThread
        val callbackHandler = handler as? ThreadHandler
        if (callbackHandler == null || callbackHandler.threadNaming) {
          execute("110-${managed.requestId}", (callbackHandler?.name ?: "acme-thread") + (if (!onThread) "!" else ""),
            task = FailureDelivery(managed, 110, managed, checkPolicy, callbackHandler, label, failureHandler, this, managed, internalFailure))
        } else {
          val policyOk = RequestPolicy.check(managed, false)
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
      // FailureException is rethrown unchanged so that the Throwable catch below does not treat it
      // as a dispatch error.
      throw ctx
    } catch (ctx: Throwable) {

      getLog().logDebugThrowable(6, ctx, "Dispatch failure %s %s%s: %s -> %s",
        if (recurse) "suppressed" else "raised", describeError(ctx), pendingBackground, internalFailure, managed, this)

      // dispatch the failure of the dispatch itself, once
      if (recurse) {
        // The nested call runs dispatchFinal itself unless the failure is stale, so this call must
        // skip it to avoid finishing the request twice.
        manageBackground = false
        // The nested call passes recurse = false, so an error while dispatching this second
        // failure is only logged and never dispatched again.
        dispatchFailure(managed, reason = handleException(managed, "failure", ctx, 110), moveToForeground = moveToForeground,
          callbackId = 110, recurse = false, stale = stale)
      }

    } finally {

      // finish the request unless it is stale or the failure was dispatched again
      if (manageBackground) {
        // managed may be null here, for example for a missing or invalid request, so the request
        // code passed is null too.
        dispatchFinal(managed?.requestCode, managed, internalFailure)
      }
    }
  }

  private fun failure(internalFailure: ClientFailure, managed: ManagedRequest?): FailureException =
    internalFailure.asFailureException(managed)

}

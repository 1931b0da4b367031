package io.renbeza.client

import android.content.Context
import android.os.Handler

import androidx.annotation.CheckResult

import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.CoroutineHandler
import io.renbeza.client.meta.dispatch.OutcomeFactory

import io.renbeza.client.connect as awaitConnect
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

/** The default name of coroutine-based handler threads. */
const val DEFAULT_COROUTINE_THREAD_NAME = "examplepay-coroutine-thread"

/**
 * Creates and returns a new coroutine-based [Handler] based on this [CoroutineContext] with the given [dispatcher].
 *
 * The [name] and [threadNaming] are handed on to the created handler.
 *
 * @see CoroutineScope.newHandler for the [CoroutineScope] equivalent of this function.
 */
@DelicateRenbezaApi
@CheckResult
fun CoroutineContext.newHandler(
    dispatcher: CoroutineDispatcher,
    name: String = DEFAULT_COROUTINE_THREAD_NAME,
    threadNaming: Boolean = true
): Handler {
    return CoroutineHandler(this, dispatcher, name, threadNaming)
}

/**
 * Creates and returns a new coroutine-based [Handler] based on this [CoroutineScope] with the given [dispatcher].
 *
 * @see CoroutineContext.newHandler for details.
 */
@DelicateRenbezaApi
@CheckResult
fun CoroutineScope.newHandler(
    dispatcher: CoroutineDispatcher,
    name: String = DEFAULT_COROUTINE_THREAD_NAME,
    threadNaming: Boolean = true
): Handler {
    // The scope's own context is used, so the handler is tied to the scope's Job and elements.
    return coroutineContext.newHandler(dispatcher, name, threadNaming)
}

/**
 * Cancels this coroutine [Job] with an [AbortException] if it is still active.
 *
 * @return `true` if the job was aborted, `false` if it was no longer active.
 */
@DelicateRenbezaApi
@CheckResult
fun Job.abort(
    detailedCode: Int,
    reason: String? = null,
    quick: Boolean? = null,
    onAbort: RequestHandlerOnAbort? = null
): Boolean {
    // A completed or already cancelling job is left untouched and reported as false, so its first
    // cause is kept.
    return if (isActive) {
        val abort = AbortException(detailedCode, reason, quick, onAbort = onAbort)
        // The AbortException is the cancellation cause, so it has to be a CancellationException,
        // and children and completion handlers see it as the reason.
        cancel(abort)
        true
    } else {
        false
    }
}

/** Suspends until readiness is known and returns whether authenticated. */
@Deprecated("")
@CheckResult
suspend fun Client.authenticated(): Boolean = clientManager.authenticated()

/** Suspends until readiness is known and returns [Readiness.authenticated], or `false` if there is no readiness. */
@Deprecated("")
@CheckResult
suspend fun ClientManager.authenticated(): Boolean = readiness().result?.authenticated == true

/** Suspends until readiness is known and returns whether ready. */
@Deprecated("")
@CheckResult
suspend fun Client.ready(): Boolean = clientManager.ready()

/** Suspends until readiness is known and returns [Readiness.ready], or `false` if there is no readiness. */
@Deprecated("")
@CheckResult
suspend fun ClientManager.ready(): Boolean = readiness().result?.ready == true

/** Wraps [ClientManager.connect] to suspend until published. */
@CheckResult
suspend fun Client.connect(reason: String? = null): Outcome<Capabilities> =
    clientManager.awaitConnect(reason)

/** Wraps [ClientManager.connect] to suspend until published. */
@CheckResult
suspend fun ClientManager.connect(reason: String? = null): Outcome<Capabilities> =
    suspendCancellableCoroutine<Outcome<Capabilities>> { continuation ->
        connect(reason) { outcome, abort ->
            val out = outcomeOf(Capabilities::class.java, outcome, abort)
            // The callback may arrive after the caller was cancelled, or more than once. Resuming
            // an already resumed continuation throws, so only an active continuation is resumed.
            if (continuation.isActive) {
                // If cancellation lands between the check and this resume, the outcome is dropped
                // and nothing else is done.
                continuation.resume(out) { /* NOOP */ }
            }
        }
    }

/** Wraps [ClientManager.readiness] to suspend until published. */
@CheckResult
suspend fun Client.readiness(): Outcome<Readiness> = clientManager.readiness()

/** Wraps [ClientManager.readiness] to suspend until published. */
@CheckResult
suspend fun ClientManager.readiness(): Outcome<Readiness> =
    suspendCancellableCoroutine { continuation ->
        readiness { outcome, abort ->
            val out = outcomeOf(Readiness::class.java, outcome, abort)
            // This has the same guard as in connect, so a late or repeated callback is ignored.
            if (continuation.isActive) {
                continuation.resume(out) { /* NOOP */ }
            }
        }
    }

/** Wraps [ClientManager.targets] to suspend until published. */
@CheckResult
suspend fun Client.targets(): Outcome<Set<RenbezaTargetApp>> {
    return clientManager.targets()
}

/** Wraps [ClientManager.targets] to suspend until published. */
@CheckResult
suspend fun ClientManager.targets(): Outcome<Set<RenbezaTargetApp>> =
    suspendCancellableCoroutine { continuation ->
        targets { outcome, abort ->
            @Suppress("UNCHECKED_CAST")
            val out = outcomeOf(Set::class.java, outcome, abort) as Outcome<Set<RenbezaTargetApp>>
            // Set::class.java erases the element type, so the elements of out are not checked
            // against RenbezaTargetApp. The same guard as in connect applies.
            if (continuation.isActive) {
                continuation.resume(out) { /* NOOP */ }
            }
        }
    }

/** Wraps [Renbeza.clientForTarget](context, targetApp, ...) to suspend until published. */
@CheckResult
suspend fun Renbeza.clientForTarget(
    context: Context,
    targetApp: RenbezaTargetApp,
    @HandledThread onTargets: RenbezaOnTargetApps
): Outcome<Client> = clientForTarget(context, listOf(targetApp), onTargets)

/** Wraps [Renbeza.clientForTarget](context, label, ...) to suspend until published. */
@CheckResult
suspend fun Renbeza.clientForTarget(
    context: Context,
    label: String,
    @HandledThread onTargets: RenbezaOnTargetApps
): Outcome<Client> = suspendCancellableCoroutine { continuation ->
    clientForTarget(context, label, onTargets) { outcome, abort ->
        val out = outcomeOf(Client::class.java, outcome, abort)
        // This has the same guard as in connect, so a late or repeated callback is ignored.
        if (continuation.isActive) {
            continuation.resume(out) { /* NOOP */ }
        }
    }
}

/** Wraps [Renbeza.clientForTarget](context, targetApps, ...) to suspend until published. */
@CheckResult
suspend fun Renbeza.clientForTarget(
    context: Context,
    targetApps: Collection<RenbezaTargetApp>,
    @HandledThread onTargets: RenbezaOnTargetApps
): Outcome<Client> = suspendCancellableCoroutine { continuation ->
    clientForTarget(context, targetApps, onTargets) { outcome, abort ->
        val out = outcomeOf(Client::class.java, outcome, abort)
        // This has the same guard as in connect, so a late or repeated callback is ignored.
        if (continuation.isActive) {
            continuation.resume(out) { /* NOOP */ }
        }
    }
}

/** Wraps [Renbeza.clientForTarget](context, ...) to suspend until published. */
@CheckResult
suspend fun Renbeza.clientForTarget(
    context: Context,
    @HandledThread onTargets: RenbezaOnTargetApps
): Outcome<Client> = suspendCancellableCoroutine { continuation ->
    Renbeza.clientForTarget(context, onTargets) { outcome, abort ->
        val out = outcomeOf(Client::class.java, outcome, abort)
        // This has the same guard as in connect, so a late or repeated callback is ignored.
        if (continuation.isActive) {
            continuation.resume(out) { /* NOOP */ }
        }
    }
}

/** Wraps [Manager.requestFor] to suspend until published. */
@CheckResult
suspend fun <A : Action<*>> Manager<A>.requestFor(action: A, requestCode: Long? = null): Outcome<Request> =
    suspendCancellableCoroutine { continuation ->
        requestFor(action, requestCode) { outcome, abort ->
            val out = outcomeOf(Request::class.java, outcome, abort)
            // This has the same guard as in connect, so a late or repeated callback is ignored.
            if (continuation.isActive) {
                continuation.resume(out) { /* NOOP */ }
            }
        }
    }

/** Wraps `this` to call [block] to suspend until published. */
@InternalRenbezaApi
@CheckResult
suspend inline fun <R, reified T : Any> R.toOutcome(crossinline block: R.(CallerCallback<T>) -> Unit): Outcome<T> =
    suspendCancellableCoroutine { continuation ->
        this.block { outcome, abort ->
            val out = outcomeOf(T::class.java, outcome, abort)
            // T::class.java works only because T is reified, which is why this function is inline.
            // A late or repeated callback is ignored here as well.
            if (continuation.isActive) {
                continuation.resume(out) { /* NOOP */ }
            }
        }
    }

/** Calls [call] and returns its result as an [Outcome], or a failed [Outcome] if it throws. */
@InternalRenbezaApi
@CheckResult
suspend inline fun <reified T : Any> callCatching(call: suspend () -> T?): Outcome<T> {
    return try {
        // A null result from call is passed on with no abort, and outcomeOf decides what that
        // becomes.
        outcomeOf(T::class.java, call(), null)
    } catch (e: Throwable) {
        // Throwable includes CancellationException, so a cancelled call comes back as a failed
        // outcome rather than being rethrown.
        OutcomeFactory.of(throwable = e)
    }
}

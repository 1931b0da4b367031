package io.renbeza.client.meta.dispatch

import android.os.Handler
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.CapabilitiesUtil
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Entity
import io.renbeza.client.FailureUtil
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.bundle.Action2
import io.renbeza.client.meta.bundle.CapabilitiesHolder
import io.renbeza.client.meta.bundle.ProtocolVersions
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Synchronizer
import java.util.concurrent.ConcurrentHashMap

abstract class RequestDispatcher<A : Action<*>>(
    @JvmField val requests: RecordStore<A>,
    @JvmField val managerName: String,
    @JvmField val client: Client2,
    @JvmField val monitor: Synchronizer,
    @JvmField val logger: DelegatingLogger,
    @JvmField val activityPolicy: ActivityPolicy,
    @JvmField val lazyCache: Lazy<Action2<A>>,
    @JvmField val handlers: ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionDescriptor<*>>,
) : Manager<A>, ActionSink<A>, Labeled, DispatchListener {

    override val disposed: Boolean get() = client.clientManager.disposed

    /**
     * A request in a final state is never retried. A failure other than 430 is always retryable. A
     * 430 is retryable only once the attempt index reaches 3. Null data counts only when the
     * spec's retry allows an empty result.
     */
    fun canRetry(request: ManagedRequest, data: Any?): Boolean {
        if (request.requestState.final) {
            return false
        }
        if (data is ClientFailure) {
            if (!FailureUtil.hasFailureCode(data, 430)) {
                return true
            }
            val attempt = request.attemptIndex
            if (attempt != null && attempt >= 3) {
                return true
            }
        } else if (data != null || request.info.spec.retry.emptyResult) {
            return true
        }
        return false
    }

    fun runInBackground(request: ManagedRequest, result: Any?) {
        val action = request.info.asBackgroundAction()
        if (action != null) {
            request.dispatchCallback(345) {
                deliver(request, block = BackgroundDelivery(result, request, action))
            }
        }
    }

    /**
     * At most one entry, the first in iteration order, is evicted and disposed per call. Only
     * CREATED entries are purged from byId, so it can stay above 16 when the rest are in other
     * states.
     */
    fun trimRequests(requestId: String) {
        val index = requests.index
        val order = index.order
        if (order.size > index.limit) {
            val tracker = client.clientManager.activityTracker
            val iterator = order.keys.iterator()
            if (iterator.hasNext()) {
                order.remove(iterator.next())?.dispose(tracker)
            }
        }
        val byId = index.byId
        byId.remove(requestId)
        if (byId.size > 16) {
            val iterator = byId.entries.iterator()
            while (iterator.hasNext() && byId.size > 16) {
                val value = iterator.next().value
                if (value.requestState == RequestState.CREATED) {
                    iterator.remove()
                    log.output.write(5, "Purged pending request: %s -> %s", arrayOf<Any?>(value, this))
                }
            }
        }
    }

    /**
     * A failure is rebuilt through createFailure, keeping its result. The state is updated before
     * the processing notification and the background delivery read it.
     */
    fun complete(request: ManagedRequest, data: Any?) {
        val result = if (data is ClientFailure) createFailure(data, request, data.result) else data
        updateRequestState(request, RequestState.COMPLETED, result)
        notifyProcessing(request, "COMPLETED", 340)
        runInBackground(request, result)
    }

    fun checkCompatibility(request: ManagedRequest): ClientFailure? {
        val options = request.options
        val compatibility = options.compatibility
        // A per-request compatibility overrides the client setting. Options are checked only under
        // FULL.
        if ((compatibility ?: client.settings.compatibility) == ClientCompatibility.FULL) {
            return checkOptions(options, request.capabilities)
        }
        return null
    }

    fun finishAll() {
        for (record in requests.filter(requests.snapshot(), PendingFilter)) {
            val failure = record.failure()
            val state = if (failure != null) {
                // Failure code 800 marks an abort; every other failure is FAILED.
                if (failure.error.code == 800) RequestState.ABORTED else RequestState.FAILED
            } else {
                RequestState.SUCCEEDED
            }
            finishRecord(record, state)
        }
    }

    @AnyThread
    override fun iterator(): Iterator<Processed> = requests.processed().iterator()

    fun logReason(reason: String) {
        cache().reasons.add(reason)
    }

    override fun select(
        predicate: (ActionRecord<out A>, Int, Int) -> Int
    ): ActionSink.Selection<ActionRecord<out A>> =
        requests.filter(requests.snapshot(), predicate)

    fun checkValidation(info: ActionInvocation<*>?, validation: Int): ClientFailure? {
        // Limits apply only at validation level 1. No registry entry means no failure.
        if (validation == 1 && isLimited(info)) {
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
        // Disposed requests get no callback. SUCCEEDED goes through callback 100; any other state
        // is delivered through callback 110 without delay.
        if (!request.disposed) {
            if (request.requestState == RequestState.SUCCEEDED) {
                request.dispatchCallback(100) {
                    dispatchSuccess(request, successRecord, paymentMethodListenerNotTriggered)
                }
            } else {
                request.dispatchCallback(
                    110,
                    delay = false,
                    block = ResultDelivery(successRecord, this, request, result, reason, paymentMethodListenerNotTriggered),
                )
            }
            return
        }
        log
    }

    fun notifyProcessing(request: ManagedRequest, state: String, callbackId: Int) {
        // The status is updated even when the action has no processing listener.
        request.updateStatus(state)
        val action = request.info.asProcessingAction()
        if (action != null) {
            request.dispatchCallback(callbackId) {
                deliver(request, block = ProcessingDelivery(request, action, state))
            }
        }
    }

    /**
     * With no request, or no capabilities on it, the defaults are used.
     */
    fun capabilitiesOf(request: ManagedRequest? = null): Capabilities2? =
        request?.capabilities ?: CapabilitiesHolder.defaults()

    open fun createFailure(reason: Any, request: Request?, result: Any?, callbackId: Int? = null): ClientFailure {
        val managed = request as? ManagedRequest
        // Origin is only available on a ManagedRequest; other requests pass null.
        val failure = ClientFailure.FACTORY.create(reason, managed?.origin, request?.requestCode)
        failure.result = result
        failure.withCallback(callbackId)
        return failure
    }

    fun transition(
        request: ManagedRequest,
        state: RequestState?,
        data: Any?,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)?,
        deadline: Long?,
    ): ActionRecord<out A> {
        val record = updateRequestState(request, state, data, observer, deadline)
        // Trimming follows the state update, so the request key is removed from byId only after
        // its record has been updated.
        trimRequests(request.key)
        return record
    }

    fun requestRemoved(
        request: ManagedRequest,
        stats: RequestStats,
        handler: String,
        callbackIds: Set<Int>?,
        callbackStats: MutableList<CallbackStat>?,
    ): Boolean {
        stats.closed = true
        val requestLog = client.requestLog()
        val active = stats.active > 0
        // Level 5 while callbacks are still active, 3 if any were invoked, otherwise 2. Formatting
        // errors are swallowed so logging never throws here.
        val level = if (active) 5 else if (stats.invoked > 0) 3 else 2
        if (requestLog != null && requestLog.isEnabled(level)) {
            val message = try {
                requestLog.format(
                    "Request %s callback %s stats: %s -> %s: %s",
                    arrayOf<Any?>(Entity.POS, stats.requestId, stats, handler, request)
                )
            } catch (e: Throwable) {
                null
            }
            if (message != null) {
                requestLog.write(requestLog.tag(), level, message)
            }
        }
        if (callbackIds != null) {
            for (callbackId in callbackIds) {
                callbackStats?.addAll(stats.get(callbackId))
            }
        }
        // The result tells the caller whether callbacks were still active when the request was
        // removed.
        return active
    }

    fun resolveHandler(request: Request?): Handler {
        val managed = request as? ManagedRequest
        // Only a ManagedRequest caches its handler. Other requests resolve one on every call.
        managed?.cachedHandler?.let { return it }
        val handler = handlerFor(managed?.info?.action)
        if (managed != null) {
            managed.cachedHandler = handler
        }
        return handler
    }

    fun failRequest(request: ManagedRequest, failure: ClientFailure) {
        // CREATED becomes NOT_PROCESSED and PROCESSING becomes COMPLETED. NOT_PROCESSED is
        // skipped. Any other state is completed only when it holds no failure yet, so an earlier
        // failure is not overwritten.
        for (record in requests.filter(requests.snapshot(), FailureMatcher(request))) {
            val state = when (record.lastState) {
                RequestState.CREATED -> RequestState.NOT_PROCESSED
                RequestState.NOT_PROCESSED -> null
                RequestState.PROCESSING -> RequestState.COMPLETED
                else -> if (record.failure() != null) null else RequestState.COMPLETED
            }
            if (state != null) {
                deliverResult(withFailure(record, failure, state))
            }
        }
    }

    fun validateAction(
        info: ActionInvocation<*>?,
        action: Action<*>?,
        compatibility: ClientCompatibility?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.Parameter?,
        validateClient: Boolean,
    ): ClientFailure? {
        // The Android version is checked only when client validation is requested, and before any
        // other check.
        if (validateClient) {
            checkAndroidVersion(validation)?.let { return it }
        }
        checkValidation(info, validation)?.let { return it }

        val capabilities = capabilitiesOf()
        val readiness = capabilities?.readiness
        val resolved = lazy(ValidationResolver(info, this, validation, callbackArg, callbackParam, capabilities, compatibility))
        // The checks run in order and the first match wins. The lazy resolver is evaluated only
        // when every earlier check passes.
        val pair: Pair<Int?, Any?> = when {
            info == null ->
                // bit 1 of the delegate's invalid flags marks a broken type invariant
                if (action is ActionDelegate<*> && action.invalid.let { it != 0 && (it and 1) == 1 })
                    Pair(1005, "type invariant broken: $action")
                else
                    Pair(100, "unknown type: $action")
            !info.matchesAction(action) ->
                Pair(100, "${info.actionType()} !~ $action")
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
                    Pair(if (validation <= 2) 220 else 221, "!configuration expired: $info (${readiness.describe()})")
                else
                    Pair(if (validation <= 2) 210 else 211, "!configured: $info (${readiness.describe()})")
            resolved.value.first != null ->
                resolved.value
            else -> {
                @Suppress("UNCHECKED_CAST")
                val checked = createInfo(action as A, info.flags(), validation)
                if (checked == null) {
                    Pair(100, null)
                } else {
                    var mismatch: Pair<Int?, Any?>? = null
                    for (i in 0 until info.arguments().size) {
                        val value = checked.arguments()[i]
                        val expected = info.arguments()[i]
                        // A 1002 failure raised by this same callback validation (method equals
                        // validation + 70, level 4 or higher) is not treated as a mismatch. The
                        // loop moves on to the next argument.
                        mismatch = if (value is ClientFailure && value.detailedCode == 1002 && validation >= 4
                            && value.method == validation + 70
                        ) {
                            null
                        } else {
                            compareValues(i, expected, value)
                        }
                        if (mismatch != null) {
                            break
                        }
                    }
                    mismatch ?: run {
                        var detailedCode: Int? = null
                        var detail: Any? = null
                        if (validation == 1) {
                            var limitFailure: ClientFailure? = null
                            // limit repeated login attempts
                            if (info.descriptor.requiresAuthentication() == null) {
                                // Login throttling applies only to descriptors whose
                                // authentication requirement is null. From 3 previous attempts, it
                                // blocks when there are more than 8, or at least 3 did not fail.
                                // For example, 5 attempts with 2 failures is blocked, while 5
                                // attempts with 3 failures is allowed.
                                val previous = requests.select(LoginFilter)
                                val attempts = previous.total()
                                if (attempts >= 3) {
                                    val failures = previous.count { it.currentState().failure }
                                    if (attempts > 8 || attempts - failures >= 3) {
                                        detailedCode = 280
                                        limitFailure = ClientFailure(
                                            code = 310,
                                            detailedCode = 280,
                                            method = 200,
                                            tier = Tier.LOCAL,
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
                                    // Parameter positions are 1-based. A failure stored in the
                                    // argument is thrown rather than returned. A reference with no
                                    // matching record passes.
                                    val index = parameter.position() - 1
                                    val argument = info.arguments()[index]
                                    if (argument is ClientFailure) {
                                        throw failureException(argument)
                                    }
                                    val reference = argument as String?
                                    if (reference != null) {
                                        val record = requests.find(reference)
                                        if (record != null) {
                                            val state = record.currentState()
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
            // A nested pair carries the detail and the argument position. For example, validation
            // 5, error 1003 and position 2 give code 320 with "invalid action callback response
            // argument #2: ...".
            val nested = detail as? Pair<*, *>
            var position: Any? = null
            if (nested != null) {
                position = nested.second
                detail = nested.first
            }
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
            val usage = errorCode in 140..147
            val isArgument = usage || code == 320 || errorCode == 152
            val failure = detail as? ClientFailure
            if (failure != null) {
                // An existing failure keeps its own method if set. Its message becomes the detail,
                // and a non-null merge result is returned in place of the new failure.
                if (failure.method == 0) {
                    failure.method = validation + 70
                }
                detail = failure.message
            }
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
            val result = ClientFailure(code = code, detailedCode = errorCode, method = validation + 70, message = text)
            if (failure != null) {
                failure.merge(result)?.let { return it }
            }
            return result
        }
        return checkInfo(info, validation)
    }

    fun validateRequest(
        request: ManagedRequest?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.Parameter?,
    ): ClientFailure? {
        return validateAction(
            request?.info, request?.info?.action,
            request?.options?.compatibility,
            validation, callbackArg, callbackParam, false
        )
    }

    @CallSuper
    open fun checkOptions(options: RequestOptionsImpl, capabilities: Capabilities2): ClientFailure? {
        // The minimum switch-back timeout depends on the remote version: 6000 ms below the base
        // version, 3000 ms below the recent version, and 1000 ms from the recent version on. The
        // language is checked only from the base version.
        val version = capabilities.remote.version
        val switchBackTimeout = options.switchBackTimeout
        val baseVersion = PrivilegeDefaults.baseVersion
        val timeoutTooShort = if (version < baseVersion) {
            switchBackTimeout != null && switchBackTimeout.toLong() < 6000L
        } else if (version < PrivilegeDefaults.recentVersion) {
            switchBackTimeout != null && switchBackTimeout.toLong() < 3000L
        } else {
            switchBackTimeout != null && switchBackTimeout.toLong() < 1000L
        }
        val unsupportedTimeout = if (timeoutTooShort) 1 else 0
        val language = if (version >= baseVersion) CapabilitiesUtil.languageOrNull(options.locale()) else null
        val unsupportedLanguage =
            if (language != null && !CapabilitiesUtil.supportedLanguages(capabilities).contains(language)) 1 else 0
        val unsupported = unsupportedTimeout + unsupportedLanguage
        // Unsupported options are only logged. This method always returns null, so subclasses that
        // reject options do so in their override.
        if (unsupported > 0 && log.isEnabled(5)) {
            val message = try {
                log.format("%d unsupported request option(s): %s -> %s", arrayOf<Any?>(unsupported, version, options))
            } catch (e: Throwable) {
                null
            }
            if (message != null) {
                log.write(log.tag(), 5, message)
            }
        }
        return null
    }
}

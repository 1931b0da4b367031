package io.renbeza.client.meta.dispatch

import android.content.Intent
import android.os.PersistableBundle
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.keys.ActivityPolicy
import io.renbeza.client.meta.keys.SettingKeys
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.BundleAccess
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.util.Guarded
import io.renbeza.client.meta.util.Synchronizer
import io.renbeza.client.meta.util.guarded
import io.renbeza.client.meta.util.isPrimitiveType
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A : Action<*>> : Manager<A>, RequestProvider<A>, Guarded, FailureFactory {

    abstract val requests: RequestRegistry<A>
    abstract val client: Client2
    abstract val monitor: Synchronizer
    abstract val logger: DelegatingLogger
    abstract val activityPolicy: ActivityPolicy

    val handlers = ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionDescriptor<*>>()

    /** Resolves the request options to propagate throughout the life of a request. */
    @AnyThread
    fun resolveOptions(request: ManagedRequest, options: RequestOptionsImpl): RequestOptionsImpl {
        val provider = client.findHandler(request, RequestHandlerOnRequestOptions::class.java)
        if (provider != null) {
            val registry = CallbackRegistry
            // When no handler is resolved, nothing is posted and the options come back without
            // waiting.
            val handler = registry.resolveHandler(handlerFor(request), 310, request, false) {
                applyRequestOptions(provider, request, options)
            }
            if (handler != null) {
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                registry.post(handler, 310, request, 0, false) {
                    try {
                        applyRequestOptions(provider, request, options)
                    } finally {
                        // Condition.signal must be called while holding its lock. The finally
                        // block still wakes the waiter if the options callback throws.
                        lock.withLock { condition.signal() }
                    }
                }
                val startTime = System.currentTimeMillis()
                var format: String? = null
                var attempt = 1
                // waits for the options callback, giving up after four rounds
                while (attempt < 5) {
                    // awaitLocked yields false when signalled, true on timeout and null when
                    // interrupted. Each timeout uses one attempt, so there are at most four waits.
                    val waiting = awaitLocked(lock) { timeout -> !condition.await(timeout, TimeUnit.MILLISECONDS) }
                    if (waiting == false) {
                        break
                    }
                    if (waiting == null) {
                        format = "Interrupted while waiting for request options after %dms: %s -> %s"
                        break
                    }
                    if (request.state.final) {
                        format = "Request completed concurrently while waiting for request options after %dms: %s -> %s"
                        break
                    }
                    attempt++
                    format = "Request options not available after %dms: %s -> %s"
                }
                val log: Log2? = log
                // Only a wait that ended without a signal is logged, and only at level 5. The same
                // options instance is returned on every path.
                if (log == null || format == null || !log.isLoggable(5)) {
                    return options
                }
                var message: Any? = null
                try {
                    // The arguments are the elapsed milliseconds since posting, the request and
                    // the options.
                    message = log.format(format, arrayOf<Any?>(System.currentTimeMillis() - startTime, request, options))
                } catch (e: Throwable) {
                    // formatting failures are not logged
                }
                if (message is LogMessage) {
                    log.write(log.tag(), 5, message)
                    return options
                }
                // A message that is not a LogMessage was already formatted, so it is written with
                // no arguments.
                if (message != null) {
                    log.writeFormatted(log.tag(), 5, message, arrayOf<Any?>())
                }
                return options
            }
        }
        return options
    }

    @CallSuper
    open fun applyLocale(options: RequestOptionsImpl, extras: PersistableBundle): RequestOptionsImpl {
        // Locale is set only when the options header holds a string. Locale.forLanguageTag does
        // not throw on a malformed tag and yields an undetermined locale.
        BundleAccess.getString(extras, SettingKeys.Headers.Options.LOCALE)?.let { options.locale(Locale.forLanguageTag(it)) }
        return options
    }

    open fun createOptions(requestId: MessageEnvelope): RequestOptionsImpl = RequestOptionsImpl(requestId, log)

    open fun createOptionsFromHeader(requestId: MessageEnvelope, header: PersistableBundle, protocol: Protocol): RequestOptionsImpl {
        return applyLocale(createOptions(requestId), BundleAccess.getBundle(header, SettingKeys.Headers.OPTIONS, protocol))
    }

    fun descriptorFor(action: A): ActionDescriptor<A>? =
        actionClass(action)?.let { findHandlerForType(it, action is LocalData) }

    @Suppress("UNCHECKED_CAST")
    fun findHandlerForType(type: Class<out Action<*>>, internalRequest: Boolean): ActionDescriptor<A>? =
        requests.validActionClass?.let { valid ->
            if (valid.isAssignableFrom(type)) {
                val key = Pair(type, internalRequest)
                // A null from findState is not cached, so unknown types are looked up again on
                // each call. Two threads that miss at once both run findState and the later put
                // wins.
                handlers[key] as ActionDescriptor<A>? ?: findState(type as Class<out A>, internalRequest)?.let {
                    handlers[key] = it
                    it
                }
            } else null
        }

    abstract fun createInvocation(action: A, operation: Int, validation: Int): ActionInvocation<A>?

    fun validateRequest(
        request: Request?,
        validation: Int,
        callbackArg: Any?,
        callbackParam: ActionDescriptor.ActionParameter?
    ): ClientFailure? {
        val unknownCode = 320
        val staleCode = 330
        // A failed validation check returns before any lock is taken.
        val failure = checkValidation(validation)
        if (failure != null) {
            return failure
        }
        val initialValidation = validation == 2
        val detail: Int? = run {
            when {
                // Details 165..171 become code 310 ("invalid"), and 190..199 become the stale code
                // 330. 1080 becomes the unknown code 320.
                request == null -> if (validation >= 3) 190 else 165
                request !is ManagedRequest -> 166
                request.disposed -> 191
                request.manager !== this -> 167
                // An already processed request is 169 when its schema is retired and 171
                // otherwise.
                initialValidation && request.processed != null -> if (isRetired(request.info().schema())) 169 else 171
                initialValidation && request.state != RequestState.CREATED -> 168
                else -> {
                    // whether the request is neither pending nor otherwise accounted for
                    val notFound = synchronized(monitor.lock()) {
                        val pending = requests.index().pending()
                        val records = requests.index().records()
                        val id = request.id
                        when {
                            pending.containsKey(id) -> false
                            // A chunked request whose record has already succeeded is put back
                            // into pending and counts as found.
                            request.chunked && records[BundleAccess.keyOf(request.requestId())]?.state() == RequestState.SUCCEEDED -> {
                                pending[id] = request
                                false
                            }
                            else -> callbackParam != null || validation != 5 && validation != 7 || !records.containsKey(id)
                        }
                    }
                    when {
                        // A missing request that has already reached a final state is stale (192).
                        // Otherwise it is unknown (1080).
                        notFound -> if (request.state.final) 192 else 1080
                        // Outside validations 5 and 7, a request whose record is final is stale
                        // (193). This reading takes the monitor lock a second time.
                        validation != 5 && validation != 7 && synchronized(monitor.lock()) {
                            requests.index().records()[request.id]?.state()?.final ?: false
                        } -> 193
                        request.remoteName() == null -> 194
                        request.chunked && !request.actionInfo().chunking().isSupported() -> 170
                        initialValidation && request.isOlderThan(305000L, TimeUnit.MILLISECONDS) -> staleCode
                        else -> null
                    }
                }
            }
        }
        val requestResult = request as? ManagedRequest
        val (code, reason) = when {
            detail != null && detail in 165..171 -> Pair(310, "invalid")
            detail != null && detail in 190..199 -> Pair(staleCode, "stale")
            detail == 1081 -> Pair(unknownCode, "code in use: ${requestResult?.requestCode}")
            detail == 1080 -> Pair(unknownCode, "unknown")
            else -> Pair(null, null)
        }
        val requestOfInfo = requestResult?.info()
        if (code != null) {
            // Origin is offset from the validation, so validation 2 gives origin 72.
            return ClientFailure(
                requestId = requestResult?.requestId(),
                code = code,
                subcode = detail,
                origin = validation + 70,
                message = "request $reason"
            )
        }
        return checkInfo(requestOfInfo, validation)
            ?: validateRequest(requestResult, validation, callbackArg, callbackParam)
    }

    fun checkInfo(info: ActionInvocation<*>?, validation: Int): ClientFailure? {
        return info?.validate(log, snapshot(), validation)
    }

    fun finishFailure(failure: ClientFailure, internal: Boolean, time: Long): ClientFailure {
        FailureTracker.track(failure, internal, time, snapshot())
        log
        return failure
    }

    /** Watches requests related to this dispatcher. */
    override fun filterRequests(predicate: (ManagedRequest, Int, Int) -> Int): RequestProvider.Watch<ManagedRequest> =
        requests.filterRequests(predicate)

    /** Updates [record] into [state]. */
    fun updateRecordState(record: ActionRecord<out A>, state: RequestState, emit: Boolean): ActionRecord<out A> {
        val (newRecord) = swapRecord(ActionStates.withState(record, state), emit = emit)
        // Trimming runs after the swap, so it sees the updated record or its removal.
        trimRequests(record.requestId())
        return newRecord
    }

    override fun findRecord(requestId: String): ActionRecord<out A>? =
        requests.findRecord(requestId)

    fun tryResumeActivity(request: Request, reason: String): Boolean? {
        val application = client.clientOptions.application
        // Returns null when the request is not a ManagedRequest or has no activity to resume.
        val activityToResume = (request as? ManagedRequest)?.options?.activityToResume ?: return null
        // Only an activity in this application's package is brought to the front. Any other
        // activity goes to the launch path.
        if (activityToResume.packageName == application.packageName && activityPolicy.bringToFront(activityToResume, reason)) {
            return true
        }
        val requestAttached = request as ManagedRequest
        // Silent and chunked requests never launch an activity.
        if (requestAttached.options.isSilent() == true || requestAttached.chunked) {
            return false
        }
        val log: Log2? = log
        if (log != null && log.isLoggable(2)) {
            var message: Any? = null
            try {
                message = log.format("Cannot move task to foreground, launching activity: %s -> %s", arrayOf<Any?>(reason, request))
            } catch (e: Throwable) {
                // formatting failures are not logged
            }
            if (message is LogMessage) {
                log.write(log.tag(), 2, message)
            } else if (message != null) {
                log.writeFormatted(log.tag(), 2, message, arrayOf<Any?>())
            }
        }
        var started = true
        val intent = Intent()
        intent.component = activityToResume
        intent.putExtra("RENBEZA_TIME", System.currentTimeMillis())
        intent.putExtra("RENBEZA_REQUEST_ID", requestAttached.id)
        intent.putExtra("RENBEZA_REQUEST_STATE", requestAttached.state.toString())
        intent.putExtra("RENBEZA_TOKEN", requestAttached.options.token)
        val posData = requestAttached.options.posData
        if (posData != null) {
            intent.putExtra("RENBEZA_POS_DATA", posData)
        }
        // An application context needs FLAG_ACTIVITY_NEW_TASK to start an activity. SINGLE_TOP
        // reuses an instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try {
            application.startActivity(intent)
            this.log
        } catch (e: Exception) {
            this.log.report(5, e, "Cannot start activity to resume: %s -> %s", arrayOf<Any?>(requestAttached.id, activityToResume))
            // A failed launch is reported and returns false instead of throwing.
            started = false
        }
        return started
    }

    fun classForMessage(identifier: Int): Class<out A>? {
        return resolveMessageClass(MessageId2(identifier, getPriority()))
    }

    abstract fun resolveMessageClass(messageId: MessageId2?): Class<out A>?

    fun handleException(
        request: ManagedRequest,
        type: String,
        throwable: Throwable,
        callbackId: Int?,
        result: Any?,
        messageId: MessageId2?
    ): Any {
        // Code 310 takes subcode 992 for NoSuchMethodError and NoSuchFieldError. Otherwise
        // failureKind decides: "failure" 993, "error" 991, anything else 990. Code 315 always
        // takes 131.
        val code = if (messageFilter(throwable.message)) 315 else 310
        val reason: Any = if (callbackId != null) {
            "${Callbacks.describe(callbackId, true)} = ${if (messageId == null) throwable else "$messageId - $throwable"}"
        } else if (messageId != null) {
            "$messageId - $throwable"
        } else {
            throwable
        }
        val errorName = failureKind(throwable)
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
        // The escaped dollar sign writes a literal "$" before the failure kind.
        val message = "${Entity.POS} $type raised \$$errorName: $reason"
        val failure = ClientFailure(
            code = code,
            subcode = subcode,
            origin = 80,
            tier = Tier.LOCAL,
            message = message,
            cause = throwable
        )
        return createFailure(failure, request, result, callbackId)
    }

    fun compareArgInfo(ordinal: Int, infoArg: ParameterValue<*>, copyArg: ParameterValue<*>): Pair<Int, Any>? {
        val infoMismatch = checkArgMismatch(infoArg)
        if (infoMismatch != null) {
            return infoMismatch
        }
        val copyMismatch = checkArgMismatch(copyArg)
        if (copyMismatch != null) {
            return copyMismatch
        }
        // Differing flags are 146. The parameters must be the same instance unless flag bit 2 is
        // set (147).
        if (infoArg.flags != copyArg.flags) {
            return 146 to "$infoArg !== $copyArg"
        }
        val flags = infoArg.flags
        // Flags 0 always require the same parameter instance.
        if ((flags == 0 || (flags and 2) != 2) && infoArg.parameter !== copyArg.parameter) {
            return 147 to "${infoArg.parameter} !== ${copyArg.parameter}"
        }
        return compareValues(ordinal, infoArg.value, copyArg.value, true)
    }

    fun compareValues(ordinal: Int, infoArg: Any?, copyArg: Any?, wrapped: Boolean): Pair<Int, Any>? {
        // Same instance or both null means no mismatch. Exactly one null gives 142, and unequal
        // values give 140.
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
            // The detail is paired with a 1-based position, so ordinal 0 is reported as argument
            // 1.
            return mismatch.first to (errorMessage to ordinal + 1)
        }
        return null
    }

    fun failRequest(
        request: ManagedRequest,
        detailedCode: Int,
        reason: String,
        coerced: Boolean,
        quick: Boolean
    ): Pair<Boolean, ClientFailure?> {
        val sync = monitor
        // Either way, fail runs inside guarded while holding the monitor's lock. A ReentrantLock
        // is taken with withLock, and any other lock object through synchronized.
        val lock = sync.lock() as? ReentrantLock
        val result = if (lock != null) {
            sync.guarded(timeout = null) {
                lock.withLock { stateOf(request).fail(detailedCode, reason, quick, coerced) }
            }
        } else {
            synchronized(sync.lock()) {
                sync.guarded(timeout = null) { stateOf(request).fail(detailedCode, reason, quick, coerced) }
            }
        }
        return result
    }

    fun checkArgMismatch(arg: ParameterValue<*>): Pair<Int, Any>? {
        val code = 145
        val flags = arg.flags
        // Only values with flag bit 1 are checked against their parameter's value.
        if (flags == 0 || (flags and 1) != 1) {
            return null
        }
        val separator: String
        if (arg.value != arg.parameter.value) {
            separator = " != "
        } else {
            if (arg.value === arg.parameter.value) {
                return null
            }
            val value = arg.value
            // An equal primitive or string is accepted even when it is a different instance.
            if (value != null && value.isPrimitiveType || value is String) {
                return null
            }
            separator = " !== "
        }
        return code to "${arg.value}$separator${arg.parameter.value} mismatch"
    }

    @Suppress("UNCHECKED_CAST")
    fun swapRecord(
        updatedRecord: ActionRecord<*>,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null,
        emit: Boolean
    ): Pair<ActionRecord<out A>, ActionRecord<out A>?> {
        val records = requests.index().records()
        val notifier = client.clientManager.notifier()
        // final records are dropped when their lifecycle allows it, otherwise replaced
        val previousRecord = if (updatedRecord.state().final && updatedRecord.lifecycle().isTransient()) {
            records.remove(updatedRecord.requestId())?.release(notifier, emit)
        } else {
            records.put(updatedRecord.requestId(), updatedRecord)?.release(notifier, emit)
        }
        // A record without callbacks inherits those of the record it replaced.
        if (updatedRecord.callbacks() == null) {
            updatedRecord.setCallbacks(previousRecord?.callbacks())
        }
        if (observer != null) {
            // The observer is attached only after the index holds the new record.
            updatedRecord.observe(observer, notifier, deadline)
        }
        return Pair(updatedRecord as ActionRecord<out A>, previousRecord as ActionRecord<out A>?)
    }
}

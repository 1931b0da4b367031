/*
 * Holds one call of an action with its descriptor: up to eight positional arguments, the message
 * id it resolves to, and the responses it still expects. validateAll walks the descriptor's
 * parameters in order and passes each argument to validateArgument, which checks privileges,
 * nullness, format by kind, and capability support, stopping at the first (code, detail) pair.
 * resolveMessageId fixes messageId for a protocol, and handle then sends incoming messages through
 * consumeResponse, which drops entries from pendingValues once they are satisfied. Privileges are
 * computed lazily: requiredPrivileges checks the descriptor's declared set against what the action
 * carries, and effectivePrivileges applies the descriptor's optional filter before validate checks
 * it against the capabilities.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.FailureException
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.ProcessingAction
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.bundle.Enums
import io.renbeza.client.meta.bundle.UnknownValue
import io.renbeza.client.meta.dispatch.ActionDescriptor.ActionParameter
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.util.Bitmasks
import io.renbeza.client.meta.util.SuffixFormat
import io.renbeza.client.transaction.TippingLocalOptions
import java.util.UUID

/**
 * Arguments are positional, so arg1 is ordinal 1. Trailing nulls count as absent, but gaps before
 * the last non-null argument are allowed.
 */
class ActionInvocation<A : Action<*>>(
    val action: A,
    val descriptor: ActionDescriptor<A>,
    val operation: Int,
    arg1: Any? = null,
    arg2: Any? = null,
    arg3: Any? = null,
    arg4: Any? = null,
    arg5: Any? = null,
    arg6: Any? = null,
    arg7: Any? = null,
    arg8: Any? = null
) {

    var protocol: Protocol? = null

    /**
     * Starts from the descriptor's default and can be filled once by resolveMessageId; a non-null
     * id is never replaced by that method.
     */
    var messageId: MessageId2? = descriptor.defaultMessageId()

    /**
     * Copied from the descriptor's defaults, so removals made by consumeResponse and removePending
     * affect only this invocation. Insertion order is kept.
     */
    val pendingValues: MutableMap<MessageId2, Any?> = LinkedHashMap<MessageId2, Any?>(descriptor.defaultPending()) // mutable!

    val arguments: Array<Any?> = arrayOf(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8)

    init {
        // the last given argument must not lie beyond the descriptor's arity
        val count = arguments.indexOfLast { it != null } + 1
        val arity = descriptor.arity()
        if (count > arity) {
            throw withClient(
                IllegalArgumentException("arity and ordinal mismatch: $count > $arity", null),
                currentClient()
            )
        }
    }

    /**
     * Per-ordinal overrides seeded from the descriptor. A null entry makes isDeprecatedParam fall
     * back to the parameter's own default.
     */
    val deprecations: MutableMap<Int, Boolean?> by lazy { HashMap<Int, Boolean?>(descriptor.deprecationDefaults) }

    @JvmName("getArgument")
    inline fun <reified T> Int.argument(): T {
        val value = arguments[this - 1]
        if (value is ClientFailure) value.raiseFailureException()
        return arguments[this - 1] as T
    }

    @JvmName("getArgumentByParam")
    inline fun <reified T> ActionParameter.argument(): T? {
        val value = arguments[index - 1]
        if (value is ClientFailure) value.raiseFailureException()
        return arguments[index - 1] as T?
    }

    /**
     * Writes to pendingStore, not pendingValues, and returns the value so it can be used inline.
     */
    infix fun <T> MessageId2.put(value: T): T {
        pendingStore[this] = value
        return value
    }

    /**
     * Created without synchronization, so it is meant for use from one thread at a time.
     */
    val pendingStore: MutableMap<MessageId2, Any?> by lazy(LazyThreadSafetyMode.NONE) { LinkedHashMap<MessageId2, Any?>() }

    /**
     * By default the value is removed as it is read; pass clear = false to peek. A missing key
     * gives null.
     */
    operator fun <T> MessageId2.invoke(clear: Boolean = true): T? {
        val value = if (clear) pendingStore.remove(this) else pendingStore[this]
        return value as T?
    }

    override fun toString(): String {
        val id = messageId
        // The @id suffix appears only for an awaited, non-delegating action whose id is known.
        // Angle brackets mark a non-quiet descriptor with no required privileges, whether those
        // are null or empty; reading requiredPrivileges can throw from its lazy check.
        val text = if (Await.isAwaiting(operation) && action !is DelegatingAction<*> && id != null) "$action@$id" else "$action"
        return if (!descriptor.quiet && (requiredPrivileges?.size ?: 0) <= 0) "<$text>" else text
    }

    fun validateAll(
        log: Log2,
        validation: Int,
        callbackArg: Any? = null,
        callbackParam: ActionParameter? = null,
        ctx: Capabilities2?,
        compatibility: ClientCompatibility = ClientCompatibility.NONE
    ): Pair<Int?, Any?> {

        // For delegating actions, a failure recorded in CallbackRegistry takes priority. Its
        // detailed code is used when it is a FailureException, and 1003 otherwise.
        if (action is DelegatingAction<*>) {
            val failure = CallbackRegistry.lastFailure().first
            if (failure != null) {
                return ((failure as? FailureException)?.failure?.detailedCode ?: 1003) to failure
            }
            val (mask, invariant) = action.counts()
            // The lowest set bit of the mask picks the first problem. For mask 0b0100, lowest is 4
            // and index is 2, giving 1002 with arguments[1]. Bit 0 means the constructor invariant
            // failed (1005), and mask 0 gives -1 and no failure.
            val lowest = Integer.lowestOneBit(mask)
            val index = if (lowest <= 0) -1 else Integer.numberOfTrailingZeros(lowest)
            if (index >= 0) {
                if (index > 0) return 1002 to ("missing or invalid #$index: ${arguments[index - 1]}" to index)
                return 1005 to ("ctor invariant broken ($invariant)" to null)
            }
        }
        // The first failing parameter ends validation. Its position is the parameter's index, or
        // index + 1 when the descriptor has no parameter at that slot.
        descriptor.parameters().forEachIndexed { index, param ->
            val arg = arguments[index]
            val (code, detail) = validateArgument(log, arg, param, validation, compatibility, ctx)
            if (code != null) return code to ((detail ?: arg) to (param?.index ?: index + 1))

        }
        // The callback argument is checked last, only after every positional argument has passed.
        if (callbackParam != null) {
            val (code, detail) = validateArgument(log, callbackArg, callbackParam, validation, compatibility, ctx)
            if (code != null) return code to ((detail ?: callbackArg) to callbackParam.index)
        }
        // No failure was found, so the shared empty pair is returned.
        return EMPTY_PAIR
    }

    private fun validateArgument(
        log: Log2,
        arg: Any?,
        param: ActionParameter?,
        validation: Int,
        compatibility: ClientCompatibility,
        ctx: Capabilities2?
    ): Pair<Int?, Any?> {

        // unwrap
        val unwrapped: Any?
        val comp: ClientCompatibility
        // A wrapped value's own compatibility, raised to at least PARTIAL, overrides the caller's.
        // Without one, the caller's compatibility applies.
        if (arg is ParameterValue<*>) {
            unwrapped = arg.value
            comp = arg.parameter.compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: compatibility
        } else {
            unwrapped = arg
            comp = compatibility
        }
        // priv check
        if (param != null) {
            // Privilege failures come before every other check, but only for non-null values.
            val privs = param.privileges()
            if (privs != null && unwrapped != null) {
                checkPrivileges(log, ctx, privs, validation, unwrapped)?.also { failure ->
                    return failure.detailedCode to failure
                }
            }
        }
        // The first matching branch wins, so order matters. For example, a blank String for kind 2
        // yields 1000 only after the null, failure, throwable, version, protocol and chunkable
        // checks have all passed. Version and protocol checks fail here only when validation is
        // not 1 and compatibility is FULL; check returning true means unsupported.
        val ret: Pair<Int?, Any?>? = when {
            // null required?
            param == null -> if (unwrapped != null) 1001 to "!$unwrapped" else null
            // null allowed?
            unwrapped == null -> if (param.allowsNull()) null else 1000 to "!null"
            // specified failure instance?
            unwrapped is ClientFailure -> unwrapped.detailedCode to unwrapped
            // specified exception instance?
            unwrapped is Throwable -> 950 to unwrapped
            // version check?
            validation != 1 &&
                ctx != null &&
                comp == ClientCompatibility.FULL &&
                param.sdkVersionCheck?.check(unwrapped, ctx.sdkInfo.sdkVersion) == true ->
                152 to "!version: ${ctx.sdkInfo.sdkVersion}${SuffixFormat.suffix(param.sdkVersionCheck) { " < %s" }}: $unwrapped"
            // protocol check?
            validation != 1 &&
                ctx != null &&
                comp == ClientCompatibility.FULL &&
                param.protocolCheck?.check(unwrapped, ctx.protocol()) == true ->
                152 to "!protocol: ${ctx.protocol()} (${ctx.sdkInfo.sdkVersion})${SuffixFormat.suffix(param.protocolCheck) { " < %s" }}: $unwrapped"
            // chunkable?
            unwrapped is MessageEnvelope && !param.isChunkable -> 1010 to "!chunkable: $unwrapped"
            // string type?
            param.kind() == 2 -> if (unwrapped is String) {
                // Kind 2 rejects a blank value (1000), any match of NON_ALPHANUMERIC (1041), or a
                // length over maxLength (1042). A non-String gives 1040.
                if (unwrapped.isBlank()) 1000 to "!empty"
                else if (NON_ALPHANUMERIC.containsMatchIn(unwrapped)) 1041 to "!$unwrapped: ${NON_ALPHANUMERIC.pattern}"
                else if (param.maxLength?.let { unwrapped.length > it } == true) 1042 to "!$unwrapped: ${unwrapped.length} > ${param.maxLength}"
                else null
            } else 1040 to "!${unwrapped.javaClass.simpleName}"
            // Kind 3 follows the same pattern with PATH_CHARS: 1044 for a match, 1045 for length,
            // 1043 for a non-String.
            param.kind() == 3 -> if (unwrapped is String) {
                if (unwrapped.isBlank()) 1000 to "!empty"
                else if (PATH_CHARS.containsMatchIn(unwrapped)) 1044 to "!$unwrapped: ${PATH_CHARS.pattern}"
                else if (param.maxLength?.let { unwrapped.length > it } == true) 1045 to "!$unwrapped: ${unwrapped.length} > ${param.maxLength}"
                else null
            } else 1043 to "!${unwrapped.javaClass.simpleName}"
            // Kind 1 accepts any CharSequence and checks only for blankness and maxLength.
            param.kind() == 1 -> if (unwrapped is CharSequence) {
                if (unwrapped.isBlank()) 1000 to "!empty"
                else if (param.maxLength?.let { unwrapped.length > it } == true) 1047 to "!$unwrapped: ${unwrapped.length} > ${param.maxLength}"
                else null
            } else 1046 to "!${unwrapped.javaClass.simpleName}"
            // A UUID instance passes, as does any value whose toString parses as a UUID.
            param.kind() == 5 ->
                if ((unwrapped is UUID) || runCatching { UUID.fromString(unwrapped.toString()) }.isSuccess) null else 1050 to "!UUID: $unwrapped"
            // A null resolution means the value is not an enum at all (1009); UnknownValue means
            // an unrecognized constant (1008).
            param.kind() == 4 -> when (Enums.resolve(unwrapped)) {
                null -> 1009 to "!type: $unwrapped"
                is UnknownValue -> 1008 to "!unknown: $unwrapped"
                else -> null
            }
            unwrapped is Amount -> when {
                unwrapped.minor < 0 -> 1013 to "$unwrapped < 0 ${unwrapped.currency}"
                // The currency check runs only when capabilities are known. A negative amount
                // fails either way.
                ctx != null && !ctx.supportedCurrencies.contains(unwrapped.currency) -> 1020 to "$unwrapped !in ${ctx.supportedCurrencies}"
                else -> null
            }
            // With capabilities, NO_SCHEME always passes and other schemes need a matching id.
            // Without them, only a negative id fails.
            unwrapped is Scheme -> when {
                ctx != null -> when {
                    unwrapped != Scheme.NO_SCHEME ->
                        if (ctx.supportedSchemes.find { it.id == unwrapped.id } == null) 1030 to "$unwrapped !in ${ctx.supportedSchemes}" else null
                    else -> null
                }
                unwrapped.id < 0 -> 1030 to null
                else -> null
            }

            unwrapped is TippingLocalOptions -> {
                val highTip = unwrapped.highTip
                val percentages = unwrapped.percentages
                val invalidPercentages = if (!percentages.isNullOrEmpty()) {
                    // The sorted set drops duplicates: [10.0, 10.0, 20.0] becomes {10.0, 20.0},
                    // size 2, while [5, 10, 15, 20] fails with 1061. Checks then run in order: all
                    // zeros, over 100, below 0, above highTip.
                    val ts = percentages.toSortedSet()
                    when {
                        ts.size > 3 -> 1061 to "${ts.size} > 3: $ts"
                        ts.filter { it == 0.0 }.size == ts.size -> 1062 to "$ts == 0.0"
                        ts.last() > 100.0 -> 1062 to "$ts > 100.0"
                        ts.first() < 0.0 -> 1062 to "$ts < 0.0"
                        ts.last() > highTip -> 1062 to "$ts > $highTip"
                        else -> null
                    }
                } else null
                // Percentage errors take precedence; highTip must lie in (0, 100]. The variant
                // check is skipped when the version check already reports a mismatch.
                invalidPercentages ?: when {
                    highTip <= 0.0 -> 1063 to "$highTip <= 0.0"
                    highTip > 100.0 -> 1063 to "$highTip > 100.0"
                    ctx != null -> {
                        val versionMismatch = param.sdkVersionCheck?.check(unwrapped, ctx.sdkInfo.sdkVersion) == true
                        if (!versionMismatch && unwrapped.variant !in ctx.supportedTippingVariants) {
                            1060 to "${unwrapped.variant} !in ${ctx.supportedTippingVariants}"
                        } else null
                    }
                    else -> null
                }
            }

            else -> null
        }
        // In validation mode 1, deprecated arguments are only logged at level 5 and do not change
        // the result. If building the message throws, nothing is logged.
        if (validation == 1 && isDeprecatedParam(param, unwrapped) && log.isEnabled(5)) {
            val message: Any? = try {
                log.message("Action parameter is deprecated: [%s]: %s -> %s", param?.index, unwrapped, action)
            } catch (e: Throwable) {
                null
            }
            if (message is LogMessage) {
                log.log(log.tag, level = 5, message)
            } else if (message != null) {
                log.log(log.tag, level = 5, message)
            }
        }
        // In mode 2, when compatibility is below FULL, an unsupported version or protocol is only
        // logged and the argument still passes. With FULL, the when above fails it with 152
        // instead.
        if (
            ret == null &&
            param != null &&
            comp != ClientCompatibility.FULL &&
            validation == 2 &&
            ctx != null
        ) {
            val unsupported = if (param.sdkVersionCheck?.check(unwrapped, ctx.sdkInfo.sdkVersion) == true) {
                "!version: ${ctx.sdkInfo.sdkVersion}${SuffixFormat.suffix(param.sdkVersionCheck) { " < %s" }}"
            } else if (param.protocolCheck?.check(unwrapped, ctx.protocol()) == true) {
                "!protocol: ${ctx.protocol()}${SuffixFormat.suffix(param.protocolCheck) { " < %s" }}"
            } else {
                null
            }
            if (unsupported != null && log.isEnabled(5)) {
                val message: Any? = try {
                    log.message("Unsupported action parameter: [%s] %s: %s -> %s", param.index, unsupported, unwrapped, action)
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    log.log(log.tag, level = 5, message)
                } else if (message != null) {
                    log.log(log.tag, level = 5, message)
                }
            }
        }
        return ret ?: EMPTY_PAIR
    }

    internal fun validate(log: Log2, ctx: Capabilities2?, validation: Int): ClientFailure? {
        // Checks the invocation as a whole, so arg is null: detailed code 111 applies, or 110 when
        // there are no privileges.
        return checkPrivileges(log, ctx, effectivePrivileges, validation, null)
    }

    /**
     * The protocol is stored before resolution, so it stays set even if resolution throws. The
     * resolver runs only while messageId is null, and its result is cached.
     */
    fun resolveMessageId(protocol: Protocol): MessageId2 {
        this.protocol = protocol
        val id = messageId ?: descriptor.messageResolver?.resolve(this, protocol)
            ?: throw withClient(IllegalStateException("!message id", null), currentClient())
        val current = messageId
        if (current == null) {
            messageId = id
            return id
        }
        if (current != id) {
            throw ClientFailure(code = 310, detailedCode = 127, message = "$id != $current: $protocol - $this").asFailureException()
        }
        return id
    }

    /**
     * Returns false for a message that is not expected. The entry is dropped once its pending
     * value's asBoolean on the response is true, and the result is that value if it is an
     * ActionParameter, otherwise true.
     */
    fun consumeResponse(flow: ManagedRequest, messageId: MessageId2, response: Any?): Any {
        val pending = pendingValues[messageId] ?: return false
        if (pending.asBoolean(response) == true) {
            pendingValues -= messageId
        }
        return pending as? ActionParameter ?: true
    }

    /** Whether a reference argument may point at any request: a query only reads it. */
    fun skipsReferenceCheck(): Boolean = descriptor.query

    /** Whether another request may refer to this one before it completes: one going on in the background may. */
    fun allowsIncomplete(): Boolean = descriptor.background

    internal fun setDeprecated(ordinal: Int, deprecated: Boolean?) {

        deprecations[ordinal] = deprecated
    }

    /**
     * Handles the message [messageId] of [flow] carrying [data]: an awaited event gives a
     * [ActionDescriptor.Result] with the data for the caller to answer, any other message is
     * handled (true) while the request has not completed yet.
     */
    fun handle(flow: ManagedRequest, messageId: MessageId2, data: Any?): Any = when (val pending = consumeResponse(flow, messageId, data)) {
        is ActionParameter -> ActionDescriptor.Result(data)
        // An unexpected message still counts as handled until the request completes.
        false -> !flow.state.complete
        else -> pending
    }

    internal fun removePending(messageId: MessageId2) {

        pendingValues -= messageId
    }

    /**
     * Matching is by identity, against the action itself or the delegate of a delegating action.
     */
    internal fun matchesAction(action: Action<*>?): Boolean {
        if (action == null) return false
        if (this.action === action) return true
        if ((this.action as? DelegatingAction<*>)?.delegate === action) return true
        return false
    }

    /**
     * If the declared set differs from what the action carries and the action carries some
     * privileges, this throws. If the action carries none, the mismatch is only logged at level 4.
     * Either way the declared privileges are the result, and a throw leaves the lazy uninitialized
     * so the next read retries.
     */
    val requiredPrivileges: CapabilityExpression? by lazy(LazyThreadSafetyMode.NONE) {
        val privileges = descriptor.privileges
        val found = findPrivileges(action, descriptor.privilegeTypes)
        if (PrivilegeSets.setOf(privileges) != found) {
            val id = descriptor.defaultMessageId()
            if (found.isNotEmpty()) {
                throw withClient(
                    IllegalStateException("privileges mismatch: $id - $found != $privileges", null),
                    currentClient()
                )
            }
            val failure = withClient(
                IllegalStateException("privileges empty: $id - $found != $privileges", null),
                currentClient()
            )
            val log = currentClient()?.log
            if (log != null && log.isEnabled(4)) {
                val message: Any? = try {
                    log.message(failure, "Missing required privileges: %s -> %s", id, privileges)
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    log.log(log.tag, level = 4, message)
                } else if (message != null) {
                    log.log(log.tag, level = 4, message)
                }
            }
        }
        privileges
    }

    val effectivePrivileges: CapabilityExpression? by lazy(LazyThreadSafetyMode.NONE) {
        val privileges = requiredPrivileges
        // The filter runs only for non-null privileges; when it returns null, the unfiltered set
        // is used.
        privileges?.let { descriptor.privilegeFilter?.invoke(this, it) } ?: privileges
    }

    fun isDeprecatedParam(param: ActionParameter?, arg: Any?): Boolean {
        if (param != null && arg != null) {
            // A null override falls back to the parameter's default; null params or arguments are
            // never deprecated.
            if (deprecations[param.ordinal] ?: param.defaultDeprecated) return true
        }
        return false
    }

    val argumentMask: String by lazy(LazyThreadSafetyMode.NONE) {
        val arity = descriptor.arity()
        // One flag per parameter position, set for a non-null argument, rendered in binary and
        // left-padded with zeros to the arity. padStart never shortens a longer string.
        val flags = BooleanArray(arity) { arguments[it] != null }
        Integer.toBinaryString(Bitmasks.toBitmask(*flags)).padStart(arity, '0')
    }

    val validityMask: String by lazy(LazyThreadSafetyMode.NONE) {
        val arity = descriptor.arity()
        // Built the same way, but the flags mark arguments that isDeprecatedParam reports as
        // deprecated.
        val flags = BooleanArray(arity) { isDeprecatedParam(descriptor.parameters()[it], arguments[it]) }
        Integer.toBinaryString(Bitmasks.toBitmask(*flags)).padStart(arity, '0')
    }

    val isQuiet get() = descriptor.quiet

    /**
     * Only an awaited action that asks for an early result qualifies.
     */
    val asBackgroundAction: MustRemainInBackground<*>?
        get() = when {
            action !is MustRemainInBackground<*> -> null
            !Await.isAwaiting(operation) -> null
            action.earlyResult -> action
            else -> null
        }

    val asProcessingAction: ProcessingAction<*>?
        get() = when {
            // Only an awaited action that reports processing updates qualifies.
            action !is ProcessingAction<*> -> null
            !Await.isAwaiting(operation) -> null
            action.processingUpdates -> action
            else -> null
        }

    /**
     * No check runs when ctx is null or ctx.supports(1) is true. Missing privileges give 300
     * unless the descriptor is quiet, an unknown privilege gives 310, and a disallowed set gives
     * 300.
     */
    fun checkPrivileges(log: Log2, ctx: Capabilities2?, privs: CapabilityExpression?, validation: Int, arg: Any?): ClientFailure? {
        // This fragment is inserted into the log text, so an argument check reads as "Insufficient
        // argument privileges".
        val kind = if (arg == null) "" else " argument "
        val code: Int? = if (ctx != null && !ctx.supports(1)) {
            if (privs == null) {
                if (descriptor.quiet) null else 300
            } else if (PrivilegeSets.setOf(privs).any { it.unknown }) {
                310
            } else if (PrivilegeSets.allowed(ctx, privs)) {
                null
            } else {
                300
            }
        } else {
            null
        }
        if (code != null) {
            val privs2: Any = privs ?: "privilege"
            var act = ""
            if (arg == null) {
                // the descriptor's privileges are read, but not used
                descriptor.privileges
            } else {
                act = ": $arg"
            }
            val msg = "!$privs2$act != ${ctx?.privileges}"
            log.log(6, "Insufficient %sprivileges for %s: %s", kind, this, msg)
            // 110 means no privileges were given, 111 an invocation-level check, and 112 an
            // argument check. Severity is validation + 70, so mode 2 gives 72.
            val detailedCode = if (privs == null) 110 else if (arg == null) 111 else 112
            return ClientFailure(code = code, detailedCode = detailedCode, severity = validation + 70, message = msg)
        }
        return null
    }
}

/*
 * Models a client failure as a code pair, an origin tier, a version and an optional cause, and
 * turns arbitrary reasons into such failures through the companion's fromReason. A failure is
 * built from codes or from another failure; copying flips the origin tier and reuses the source's
 * exception as the cause. It lazily produces and caches a FailureException, a prepared cause, a
 * log summary and JSON. It is rendered through toOutput, which routes each output type to a text,
 * JSON, CSV or bundle writer that shares one field list in fill. Request identity, callback id,
 * value, message and response stay mutable after construction.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.rootCause
import io.renbeza.client.notAvailable
import io.renbeza.client.delegate
import android.os.PersistableBundle
import android.os.RemoteException
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle.tierOf
import io.renbeza.client.meta.keys.KeyRegistry
import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.protocol.CloseReason
import io.renbeza.client.meta.protocol.Codes
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageException
import io.renbeza.client.meta.protocol.ParseException
import io.renbeza.client.meta.protocol.SerializeException
import io.renbeza.client.meta.protocol.TimeoutError
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Locale
import org.json.JSONObject
import java.util.Objects

/**
 * A [Failure] that knows the [origin] tier it occurred on. Like all failures,
 * it can be continued into a [FailureException]. When copied, the origin is flipped
 * between the local and the remote tier.
 *
 * The [fullVersion] combines the version of the root cause with the version of this
 * failure, when the two differ.
 */
class ClientFailure(
        val failureId: String? = null,
        requestIdentity: MessageEnvelope? = null,
        requestCode: Long? = null,
        callbackId: Int? = null,
        code: CodeInfo = defaultCode(),
        private val actualCode: Int? = null,
        detailedCode: CodeInfo? = null,
        public var severity: Int = 0,
        override val origin: Tier = Tier.LOCAL,
        override val version: String = Environment.application(),
        message: String? = null,
        error: Throwable? = null,
        val unmarshalled: Boolean = false,
        failureMessage: Message? = null
) : Failure {

    /**
     * Alternate constructor that accepts the primitive codes as primary arguments.
     */
    constructor(
            failureId: String? = null,
            requestIdentity: MessageEnvelope? = null,
            requestCode: Long? = null,
            callbackId: Int? = null,
            code: Int,
            detailedCode: Int? = null,
            severity: Int = 0,
            origin: Tier = Tier.LOCAL,
            version: String = Environment.application(),
            message: String? = null,
            error: Throwable? = null,
            failureMessage: Message? = null
    ) : this(failureId, requestIdentity, requestCode, callbackId,
            createCode(code),
            null, createCode(detailedCode),
            severity,
            origin, version, message, error, false, failureMessage)

    /**
     * Alternate constructor that copies another failure, with its origin flipped
     * between the local and the remote tier.
     */
    constructor(failure: ClientFailure) : this(
            failure.failureId,
            failure.requestIdentity,
            failure.requestCode,
            failure.callbackId,
            failure.codes.code,
            failure.actualCode,
            failure.codes.detailedCode,
            failure.severity,
            if (failure.origin == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL,
            failure.version,
            failure.message,
            failure.asFailureException(),
            false,
            failure.originalMessage
    ) {
        // value is not a constructor parameter, so it is copied after construction; response is
        // not copied, and unmarshalled is reset to false.
        this.value = failure.value
    }

    /**
     * Declared before message on purpose: message's initializer reads codes, and Kotlin
     * initializes properties in declaration order, so moving this below would pass an
     * uninitialized value.
     */
    val codes: FailureCode = FailureCode(code, detailedCode)

    /**
     * A null or blank message falls back to a text built once from the constructor arguments;
     * later changes to requestIdentity or requestCode, as fromReason makes, do not update it.
     */
    override val message: String =
            if (!message.isNullOrBlank()) message
            else describeRequest(requestIdentity, requestCode, failureId, codes, actualCode, origin, callbackId)

    /**
     * Set only through setCallbackId, which by default refuses to replace an existing id.
     */
    override var callbackId: Int? = callbackId
        private set

    var requestIdentity: MessageEnvelope? = requestIdentity

    /**
     * Private setter, but fromReason in the companion still overwrites it, including with null.
     */
    override var requestCode: Long? = requestCode
        private set

    /**
     * Free-form payload read back by get(type) and copied by the copy constructor.
     */
    override var value: Any? = null

    /**
     * The complete failure version from the tier where this failure originated, thru the tier
     * chain, to where it was raised or delivered.
     */
    override val fullVersion: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Walks to the deepest cause; a missing, unavailable or identical root version leaves just
        // this version, e.g. root "1.2" and own "1.3" give "1.2 | 1.3".
        val rootFailure = this.rootCause()
        if (rootFailure == this || rootFailure == null || rootFailure.version.notAvailable() || rootFailure.version == version)
            version else {
            "${rootFailure.version} | $version"
        }
    }

    override val failureMessage: String?
        get() = failureMessage(true, null)

    override fun failureMessage(rootCause: Boolean, locale: Locale?) =
            resolveFailureMessage(rootCause)?.describe(locale)

    /**
     * With rootCause true, returns the message of the deepest cause, or null if that cause is not
     * a ClientFailure; otherwise returns this failure's own message.
     */
    fun resolveFailureMessage(rootCause: Boolean = true): Message? {
        return when (rootCause) {
            true -> this.rootCause() as? ClientFailure
            else -> this
        }?.originalMessage
    }

    override val detailedCode: Int?
        get() = codes.detailedCode?.code

    override val code: Int
        get() = codes.code.code

    /** Whether the code is a named client code. */
    val isFinal: Boolean
        get() = codes.code.final

    /** Whether the detailed code is a named client code. */
    val isDetailedFinal: Boolean
        get() = codes.detailedCode?.final == true

    /**
     * Derived from the envelope's name, so it changes whenever requestIdentity is reassigned.
     */
    override val requestId: String?
        get() = requestIdentity?.name

    /**
     * Replaced by transformMessage; it is what failureMessage describes and what the copy
     * constructor carries over.
     */
    private var originalMessage: Message? = failureMessage

    /**
     * Hangs cause under the current root, not under this failure, and only once: a root that
     * already has a cause, or that is cause itself, is left alone.
     */
    fun attachCause(cause: ClientFailure): ClientFailure {
        val rootCause = this.rootCause()
        if (rootCause is ClientFailure && rootCause !== cause) {
            if (rootCause.errorCause == null) {
                // Re-arms the one-time preparation so the next read of the root's error prepares
                // the newly attached exception.
                rootCause.errorPending = true
                rootCause.errorCause = cause.asFailureException(null)
            }
        }
        return this
    }

    /**
     * Matches only the identical or equal object, or a FailureException that wraps a matching
     * failure; a distinct ClientFailure that is not equal yields false.
     */
    fun isSameFailure(other: Any?): Boolean {
        if (other == null)
            return false
        if (other == this)
            return true
        if (other !is ClientFailure && other is FailureException) {
            return isSameFailure(other.failure)
        }
        return false
    }

    /**
     * Cache for asFailureException; once set, it is returned for every later request after the id
     * check.
     */
    private var requestFailure: FailureException? = null

    /**
     * Create an exception instance that visually identifies with this failure. Useful
     * for creating generic exception in the client API.
     */
    override fun asFailureException(): FailureException {
        return asFailureException(null)
    }

    /**
     * Create an exception instance that visually identifies with this failure, from the
     * context of the given [request]. Useful for creating specific exception in the client
     * API.
     */
    override fun asFailureException(request: Request?): FailureException {
        // A request whose id differs from this failure's request id gets a separate exception from
        // toFailureException with 1090, built on an IllegalArgumentException carrying that id, and
        // nothing is cached.
        if (requestId != null && request != null && requestId != request.id)
            return IllegalArgumentException(request.id).toFailureException(1090)
        if (requestFailure != null)
            return requestFailure!!
        var failureException = error
        // Reading error here triggers its one-time preparation; a cause that already wraps exactly
        // this failure is reused instead of building a new one.
        if (failureException !is FailureException || failureException.failure !== this) {
            failureException = FailureException(request, this).prepareError()
        }
        // The request seen on the first call is the one baked into the cached exception.
        requestFailure = failureException
        return failureException
    }

    override fun raiseFailureException(): Nothing {
        throw asFailureException(null)
    }

    override fun raiseFailureException(request: Request?): Nothing {
        throw asFailureException(request)
    }

    /**
     * allowOverride false only fills an empty id, so the first id assigned wins.
     */
    fun setCallbackId(callbackId: Int?, allowOverride: Boolean): ClientFailure {
        if (this.callbackId == null || allowOverride) {
            this.callbackId = callbackId
        }
        return this
    }

    override fun supportCode(includeCallbackId: Boolean): String {
        // For code 470, no detailed code and callback 7, the result is "470.0#7"; a null detailed
        // code is written as 0.
        val callbackSuffix = if (includeCallbackId && callbackId != null) "#$callbackId" else ""
        return "$code.${detailedCode ?: 0}$callbackSuffix"
    }

    /**
     * Computed once on first use from the state at that time, so later changes to callbackId or
     * value do not show in toString.
     */
    val summary: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        formatLog(this)
    }

    /**
     * The actual cause for this failure.
     */
    private var errorCause: Throwable? = error

    // The cause is prepared once, on first access.
    @Volatile
    private var errorPending: Boolean = true
    override val error: Throwable?
        get() = when {
            // The first read flips the flag and prepares the cause before returning it; later
            // reads skip preparation until attachCause sets the flag again.
            errorPending -> {
                errorPending = false
                errorCause?.prepareError()
                errorCause
            }
            else -> errorCause
        }

    @Suppress("UNCHECKED_CAST")
    override fun <R : Any> get(type: Class<R>): R? {
        // Returns value only when it is an instance of type, so a null value always gives null.
        if (type.isInstance(value)) {
            return value as R
        }
        return null
    }

    fun transformMessage(message: Message?) {
        this.originalMessage = message
    }

    /** The response of the Renbeza app this failure came with, if any. */
    private var response: ResponseData? = null

    /** The response this failure, or with [rootCause] its root cause, came with. */
    fun response(rootCause: Boolean): ResponseData? = (if (rootCause) this.rootCause() as? ClientFailure else this)?.response

    /**
     * Stores the response that response(false) returns, and that response(true) returns when this
     * failure is the root.
     */
    fun setResponse(response: ResponseData?) {
        this.response = response
    }

    /**
     * Hashes requestId, the envelope name, while equals compares the whole requestIdentity.
     */
    override fun hashCode(): Int {
        return Objects.hash(requestCode, requestId, code, detailedCode, origin, version)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ClientFailure)
            return false
        // Message, failureId, callbackId, severity and value do not take part in equality.
        return when {
            other === this -> true
            else -> requestIdentity == other.requestIdentity
                    && requestCode == other.requestCode
                    && code == other.code
                    && detailedCode == other.detailedCode
                    && origin == other.origin
                    && version == other.version
        }
    }

    override fun toString() = summary

    /**
     * Cached compact JSON; the alternate flag in toOutput builds fresh pretty JSON instead.
     */
    val json: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        toJsonText(this, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? {
        // Routes on the delegate of type; any type not listed yields null, and the result is cast
        // unchecked to T.
        return when (type.delegate()) {
            OutputTypes.STRING -> when {
                alternate -> describeCodes(this)
                else -> summary
            }
            OutputTypes.SHORT_STRING -> describeCodes(this)
            OutputTypes.JSON -> when {
                alternate -> toJsonText(this, true)
                else -> json
            }
            // Builds JSON text through the JSON branch, passing the same alternate flag, and
            // parses it into a JSONObject; a null text stays null.
            OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag)?.let { JSONObject(it) }
            OutputTypes.CSV -> toCsv(this, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, alternate)
            else -> null
        } as T?
    }

    /**
     * Creates failures from reasons, and renders failures as text, JSON, CSV and bundles.
     */
    companion object FailureFactory {

        /**
         * Single field list shared by the JSON, bundle and CSV writers. Trailing predicates decide
         * whether a derived name is written: callbackIdName only when it differs from the bare
         * number, and codeName only for a named code. A cause that is a FailureException is
         * written as its nested failure under "failure", and any other cause is written under
         * "error".
         */
        fun <T> OutputBuilder<T>.fill(failure: ClientFailure, pretty: Boolean, index: Int? = null): OutputBuilder<T> {
            return write("requestId", failure.requestId)
                    .write("requestCode", failure.requestCode, false)
                    .write("callbackId", failure.callbackId, false)
                    .write("callbackIdName", CallbackNames.toCallbackName(failure.callbackId)) { it != null && it != failure.callbackId?.toString() }
                    .write("version", failure.version)
                    .write("fullVersion", failure.fullVersion, false) { it != failure.version }
                    .write("code", failure.code)
                    .write("codeName", Failures.describeFailCode(failure.code)) { failure.isFinal && it != failure.code.toString() }
                    .write("actualCode", failure.actualCode, false)
                    .write("detailedCode", failure.detailedCode)
                    .write("detailedCodeName", CodeFormatter.describe(failure.code.takeIf { failure.isFinal }, failure.detailedCode)) {
                        // The code is passed for context only when it is named, and the name is
                        // written only when the detailed code is named and the name differs from
                        // the number text.
                        failure.isDetailedFinal && it != failure.detailedCode.toString()
                    }
                    .write("supportCode", failure.supportCode())
                    .write("message", failure.message)
                    .write("failureMessage", failure.originalMessage, false)
                    .write("origin", failure.origin)
                    .write("value", failure.value, false, pretty)
                    .write("unmarshalled", failure.unmarshalled) { true }
                    .write("error", failure.error.takeIf { it !is FailureException }, false, pretty)
                    .write("failure", (failure.error as? FailureException)?.failure, false, pretty)
        }

        /**
         * A requestId is taken only from a ManagedRequest; other requests pass just their
         * requestCode.
         */
        fun fromRequest(reason: Any, request: Request?) =
                fromReason(reason, (request as? ManagedRequest)?.requestId, request?.requestCode)

        /**
         * Maps a reason - a failure, an exception or any other object - to a failure, and
         * associates that failure with the given request.
         */
        fun fromReason(reason: Any, requestId: MessageEnvelope? = null, requestCode: Long? = null): ClientFailure {
            // Existing failures are returned as the same instance, not copied, so the request
            // fields set below overwrite theirs.
            var failure = when (reason) {
                is ClientFailure -> reason
                is FailureException -> reason.failure as ClientFailure
                is CloseReason -> {
                    // Reuses a ClientFailure found as root cause of the close reason; otherwise it
                    // builds a 490 failure whose origin comes from the reason.
                    val cause = (reason as Throwable).rootCause() as? ClientFailure
                    cause ?: ClientFailure(
                            code = 490,
                            origin = tierOf(reason),
                            error = reason, message = reason.message)
                }
                is TimeoutError -> {
                    // A timeout whose id code matches the request id key becomes 500 with a fixed
                    // message; any other becomes 600 with the reason's message. Either way, the
                    // detailed code is the negated id code, so id code 12 gives -12.
                    val code = 500.takeIf { reason.id.code == KeyRegistry.requestId().code } ?: 600
                    val message = when (code) {
                        600 -> reason.message
                        else -> "request id timeout"
                    }
                    ClientFailure(code = code,
                            detailedCode = -reason.id.code,
                            error = reason, message = message, origin = tierOf(reason))
                }
                is SerializeException -> {
                    ClientFailure(code = 470, detailedCode = 5020,
                            error = reason, origin = tierOf(reason), message = reason.message)
                }
                is ParseException -> {
                    // Unlike serialization errors, parse errors are always attributed to the
                    // remote tier.
                    ClientFailure(code = 470, detailedCode = 5030,
                            error = reason, origin = Tier.REMOTE, message = reason.message)
                }
                is MessageException -> {
                    // A null id gives detailed code 0, because -(0) is 0.
                    ClientFailure(code = 470, detailedCode = -(reason.id?.code ?: 0),

                            error = reason, origin = tierOf(reason), message = reason.message)
                }
                is RemoteException -> {
                    ClientFailure(code = 480, error = reason, origin = Tier.REMOTE, message = reason.message)
                }
                is IllegalArgumentException -> {
                    // Argument errors get code 320; state, cast and null-pointer errors below
                    // share 310, and all of them use detailed code 950.
                    ClientFailure(code = 320, detailedCode = 950, error = reason, message = reason.message)
                }
                is IllegalStateException -> {
                    ClientFailure(code = 310, detailedCode = 950, error = reason, message = reason.message)
                }
                is ClassCastException -> {
                    ClientFailure(code = 310, detailedCode = 950, error = reason, message = reason.message)
                }
                is NullPointerException -> {
                    // No message is passed, so the message comes from describeRequest.
                    ClientFailure(code = 310, detailedCode = 950, error = reason)
                }
                is Throwable -> {
                    // Any other throwable gets the generic code 1 with detailed code 950.
                    ClientFailure(code = 1, detailedCode = 950, error = reason, message = reason.message)
                }
                else -> {
                    val message = reason.toString()
                    // A non-throwable reason is wrapped in an IllegalStateException carrying its
                    // toString, so the failure still has a cause, and it gets detailed code 951.
                    val error = IllegalStateException(reason.toString(), null).prepareError(getClientImplOrNull())
                    ClientFailure(code = 1, detailedCode = 951, error = error, message = message)
                }
            }
            // Applied to every branch, so passing null clears any request fields an existing
            // failure had.
            failure.requestIdentity = requestId
            failure.requestCode = requestCode
            return failure
        }

        /**
         * The short form is the codes followed by the message, which toOutput returns for
         * SHORT_STRING or for the alternate STRING.
         */
        private fun describeCodes(failure: ClientFailure) =
                "${failure.codes} - ${failure.message}"

        /**
         * failureId is listed only when a requestId exists and differs from it ignoring case;
         * severity is listed only when positive.
         */
        private fun formatLog(failure: ClientFailure): String = ObjectFormatter.format(
                failure, "Failure",
                arrayOf(
                        failure.requestCode,
                        failure.requestId,
                        failure.requestId
                                ?.takeIf { failure.failureId != null && !it.equals(failure.failureId, true) }
                                ?.let { failure.failureId },
                        failure.codes,
                        failure.actualCode,
                        failure.severity.takeIf { it > 0 },
                        failure.message,
                        failure.origin,
                        failure.callbackId,
                        failure.fullVersion,
                        failure.value),
                true)

        private fun toJsonText(failure: ClientFailure, pretty: Boolean): String {
            return JsonOutput().fill(failure, pretty).build()
        }

        private fun toBundle(failure: ClientFailure, pretty: Boolean): PersistableBundle {
            return BundleOutput().fill(failure, pretty).build()
        }

        /**
         * The alternate flag from toOutput arrives here as pretty, and index is passed both to the
         * writer and to fill.
         */
        private fun toCsv(failure: ClientFailure, pretty: Boolean, timeZoneIndex: Int?): String {
            return CsvOutput(index = timeZoneIndex).fill(failure, pretty, timeZoneIndex).build()
        }

        /**
         * The default message of a failure created without a message.
         */
        private fun describeRequest(
                requestIdentity: MessageEnvelope?, requestCode: Long?, failureId: String?,
                codes: FailureCode, actualCode: Int?,
                origin: Tier, callbackId: Int?): String {
            // Origin and codes use their toString. With actualCode 12, identity X and requestCode
            // 5, the result is "<origin>:<codes> [12] X:5".
            var message = "$origin:$codes"
            if (actualCode != null) {
                message += " [$actualCode]"
            }
            if (requestIdentity != null) {
                message += if (requestCode == null) " $requestIdentity"
                else " $requestIdentity:$requestCode"
            }
            // failureId is skipped when it equals the envelope name ignoring case, to avoid
            // printing the same id twice.
            if (failureId != null && !failureId.equals(requestIdentity?.name, true)) {
                message += " $failureId"
            }
            if (callbackId != null) {
                // The callback is shown by its name form, in parentheses.
                message += " (${CallbackNames.toCallbackName(callbackId, true)})"
            }
            return message
        }
    }
}

package io.renbeza.client.meta.dispatch

import android.annotation.SuppressLint
import androidx.annotation.CallSuper
import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.log.formatTime
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.util.ObjectFormatter


/**
 * Callback for a [ManagedRequest] awaiting a response, possibly delivered in chunks.
 */
open class ResponseCallback<T>(

        private val type: Class<out T>,

        /** Message type this callback responds to */
        private val responseTo: Int,

        /** When `true` the last value is kept and delivered by [deliverPending] */
        private val stateful: Boolean = false,

        /** Time to wait for a response */
        private val timeout: Long,

        /** The request awaiting the response */
        request: ManagedRequest,

        /** Chunk the request id starts from */
        chunk: ChunkedList.Chunk? = null,

        /** Callback invocation */
        private val callback: (ResponseCallback<T>, Request, MessageEnvelope?, T?, MessageEnvelope?, Any?, Boolean) -> Int

) : BaseRequest<MessageEnvelope>(251), Action.ChunkableCallback<T> {

    /** Time of the last response: 0 if never responded, negated when a response message is accepted */
    var responseTime: Long = 0L

    /** The last accepted response message */
    var requestResponseMessage: MessageEnvelope? = null

    /** When [stateful] this is delivered by [deliverPending] */
    internal var pendingValue: T? = null

    /** `true` once this callback is done */
    internal var responded: Boolean = false

    /** Time the latest response message was accepted, used by [expiryTime] and statistics */
    internal var firstResponseTime: Long? = null

    /** The request that this callback belongs to */
    private var request: ManagedRequest? = request

    /** The client manager when [stateful] = `true`, nullified after delivering [pendingValue] */
    private var manager: RequestDispatcher<*>? = if (stateful) request.manager else null

    /** Timestamp, used by [expiryTime] */
    private val createdTime = System.currentTimeMillis()

    /** See [Request.requestCode] */
    private val requestCode: Long? = request.requestCode

    /** Current request id, advanced per chunk */
    private var requestId: MessageEnvelope = chunk?.let { request.requestId().withChunk(Chunk(it.chunk, it.size, tail = !it.last)) } ?: request.requestId()

    init {
        // The request awaits this response from now on, see ManagedRequest.delegate.
        request.attachDelegate<T, ResponseCallback<T>> { this }
    }

    /** Constructs with a callback that does not take the response request id */
    constructor(

            type: Class<out T>,

            /** Message type this callback responds to */
            responseTo: Int,

            /** When `true` the last value is kept and delivered by [deliverPending] */
            stateful: Boolean = false,

            /** Time to wait for a response */
            timeout: Long,

            /** The request awaiting the response */
            request: ManagedRequest,

            /** Callback invocation */
            callback: (ResponseCallback<T>, Request, MessageEnvelope?, T?, Any?, Boolean) -> Int

    ) : this(type, responseTo, stateful, timeout, request, null, { responseCallback, req, message, value, _, failure, disposed ->
        callback(responseCallback, req, message, value, failure, disposed)
    })

    /** Log a response */
    fun logResponse(request: Request?, throwable: Throwable?, disposed: Boolean = false) {

        // Add to stats
        if (request is ManagedRequest) {

            // A disposed request yields null for resumed, so its manager is not read.
            val resumed: Boolean? = if (!request.disposed) request.manager.client.clientManager.resumed else null

            // Stats are stamped with the latest accepted response time, or the creation time if no
            // message was accepted.
            val timestamp = firstResponseTime ?: createdTime
            request.respStats.add(ExecStats(responseTo, timestamp, "resp", resumed, false, disposed, throwable))
        }
    }

    /** The chunk of the current [requestId], if any */
    final override fun currentChunk(): Chunk? {
        return requestId.chunk
    }

    /** Returns the [request] or throws a failure */
    fun requireRequest(): ManagedRequest {
        // The request is null once finish has run, so this throws after release.
        return request ?: throw ClientFailure(code = 330, detailedCode = 90, message = "!request").asFailureException()
    }

    /**
     * Accept response.
     * Throws if [message]'s request id does not match.
     */
    fun acceptResponse(message: MessageEnvelope): ResponseCallback<T> {

        // Test if the correct response was sent to this response callback
        val requestId = requestId
        // A message for another request id, or another chunk of this one, is rejected here before
        // any state changes.
        if (message != requestId)
            throw withClient(IllegalArgumentException("$message != $requestId", null), currentClient())

        // Set response time on the first response, and on every chunked one
        if (firstResponseTime == null || requestId.chunk != null) {
            firstResponseTime = System.currentTimeMillis()
            responseTime = -responseTime
        }

        this.requestResponseMessage = message
        return this
    }

    /**
     * Utility to advance the chunk. The new [requestId] must have the chunk counter incremented by 1
     */
    fun advanceChunk(chunkedRequestId: MessageEnvelope): MessageEnvelope {
        val reqId = requestId
        when {
            // The identifier must match and the chunk counter must go up by exactly one. From no
            // chunk only chunk 1 is accepted, and from chunk 2 only chunk 3.
            chunkedRequestId.identifier != reqId.identifier || chunkedRequestId.chunk?.value != (reqId.chunk?.value ?: 0) + 1 -> {
                throw withClient(IllegalArgumentException("$chunkedRequestId !> $reqId", null), currentClient())
            }

            else -> return chunkedRequestId.also {
                requestId = it
            }
        }
    }

    /** @see [finish] */
    @SuppressLint("MissingSuperCall")
    @CallSuper
    override fun release() {
        // Super is released inside finish, which is why MissingSuperCall is suppressed. A plain
        // release never delivers the pending value.
        finish(false)
    }

    /** Logs the response for [request] unless this callback is disposed */
    fun logUnlessDisposed(request: ManagedRequest, throwable: Throwable?) {
        if (!disposed) {
            logResponse(request, throwable)
        }
    }

    /** The [value] to be delivered. Does nothing by default. */
    open fun onDeliver(manager: RequestDispatcher<*>, value: T) {}

    /** Whether this callback is expired at [time] */
    fun isExpiredAt(time: Long = System.currentTimeMillis()): Boolean {
        // Strictly after: created at 1000 with timeout 500 gives expiry 1500. That is not expired
        // at 1500 but expired at 1501.
        return time > expiryTime
    }

    /** Whether [request] is processing */
    fun isProcessing(request: Request): Boolean {

        return request.state == RequestState.PROCESSING
    }

    /** Aborts [request] */
    final override fun abort(request: Request, detailedCode: Int, reason: String?, quick: Boolean, onAbort: RequestHandlerOnAbort?): Boolean {
        return request.abort(detailedCode, reason, quick, onAbort)
    }

    final override fun accept(request: Request, value: T): Boolean {
        return invoke(request, value)
    }

    /** Responds with a failure built from [code], [detailedCode] and [reason] */
    fun failWithReason(request: Request, code: Int, detailedCode: Int? = null, reason: Any, origin: Tier = Tier.REMOTE): Boolean {
        return respond(
                request = request,
                failure = ClientFailure(
                        code = code,
                        detailedCode = detailedCode ?: 175,
                        severity = 80,
                        origin = origin,
                        message = reason.toString(),
                        error = reason as? Throwable
                )
        )
    }

    /** Responds with a failure made from [reason], raised to at least severity 80 */
    fun failWithReason(request: Request, reason: Any): Boolean {
        // Severity below 80 is raised by adding 80, so 30 becomes 110 while 80 and above stay
        // unchanged.
        val failure = ClientFailure.fromReason(reason)
        if (failure.severity < 80)
            failure.severity = failure.severity + 80
        return respond(
                request = request,
                failure = failure
        )
    }

    /** Responds with [response] or [failure] and invokes the callback */
    fun respond(request: Request, response: Any? = null, failure: ClientFailure?): Boolean {
        val managedRequest = request as? ManagedRequest
        // A RequestId response is the next chunk id, not a value, so the value is null.
        val (value, responseId) = if (response is MessageEnvelope) Pair<Any?, MessageEnvelope?>(null, response) else Pair<Any?, MessageEnvelope?>(response, null)

        // Is request ready to process the result
        val requestFinal: Boolean
        var hadResponse: Boolean
        // Everything the checks need is read and updated in one lock, so concurrent responders see
        // a consistent state and only one sees hadResponse false.
        val (expired, wasResponded, nowResponded, requestDisposed, mismatch) = synchronized(this) {
            val before = responded
            requestFinal = managedRequest?.state?.final == true
            // Positive means a response was already given since the last accepted message. Zero or
            // negative means this is a fresh response.
            hadResponse = responseTime > 0L
            responseTime = firstResponseTime ?: createdTime
            // A chunk id without failure keeps the callback open for further chunks. Any value,
            // failure or repeat closes it.
            if (responseId == null || hadResponse || failure != null) {
                responded = true
            }
            listOf(isExpiredAt(), before, responded, managedRequest != null && managedRequest.disposed, this.request != managedRequest)
        }

        // Create result
        val result = (failure ?: when {

            // The first matching check wins, and an explicit failure overrides them all.
            hadResponse -> ClientFailure(code = 310, detailedCode = 126, severity = 80, message = "already responded: $this - $value")

            // Callback expired?
            expired && !wasResponded -> ClientFailure(code = 310, detailedCode = 123, severity = 80, message = "expired: $this - $value")

            // Request is complete?
            requestFinal -> ClientFailure(code = 310, detailedCode = 124, severity = 80, message = "request already final: $managedRequest - $value")

            // Callback is done?
            wasResponded -> ClientFailure(code = 310, detailedCode = 122, severity = 80, message = "disposed: $this - $value")

            // Request is disposed?
            requestDisposed -> ClientFailure(code = 310, detailedCode = 124, severity = 80, message = "disposed: $managedRequest - $value")

            // Correct request?
            mismatch -> ClientFailure(code = 310, detailedCode = 120, severity = 180, message = "$managedRequest != ${this.request}")

            // Wrong value type
            value != null && !type.isInstance(value) -> ClientFailure(code = 310, detailedCode = 108, severity = 170, message = "illegal callback type: $value")

            // All good
            else -> null
        })?.setCallbackId(responseTo, false)

        // Only a fresh, accepted response replaces the pending value. A chunk id stores null.
        if (stateful && !hadResponse && result == null) {
            @Suppress("UNCHECKED_CAST")
            pendingValue = value as T
        }

        if (result != null) {
            // The result replaces hadResponse, which feeds the dispose flag passed to the
            // callback.
            hadResponse = markResponded(result, if (hadResponse) true else null)
        }

        // Log the response unless already done
        if (!wasResponded) {
            // Logged only for the first response of this callback.
            logResponse(managedRequest, result?.asFailureException(managedRequest))
        }

        // Resolve callback
        val message = if (requestFinal) null else requestResponseMessage
        @Suppress("UNCHECKED_CAST")
        val status = callback(
                /* this     */ this,
                /* request  */ request,
                /* message  */ message, // null if completed
                /* value    */ value as T?,
                /* respId   */ responseId,
                /* failure  */ result,
                /* dispose  */ requestFinal || wasResponded || expired || message == null || hadResponse
        )

        // Release when done, expired, failed or requested by the callback
        if (nowResponded || expired || result != null || (status != 0 && (status and 2) == 2) || message == null) {
            release()
        }
        return status == 1
    }

    /** No chunked request id by default */
    override fun forChunk(requestId: MessageEnvelope, current: Chunk): MessageEnvelope? {
        return null
    }

    /**
     * Marks this callback as done with [failure], for [responseTo]; answers [hadResponse] when
     * given, else whether it was done already.
     */
    private fun markResponded(failure: ClientFailure, hadResponse: Boolean?): Boolean {
        failure.setCallbackId(responseTo, false)
        val before = synchronized(this) { responded.also { responded = true } }
        return hadResponse ?: before
    }

    /** The absolute expiry time */
    final override fun expires(): Long {
        return expiryTime
    }

    /** Expires [timeout] after the latest accepted response message, or after construction */
    val expiryTime: Long
        get() = (firstResponseTime ?: createdTime) + timeout

    /** `true` if this callback is done or expired */
    final override val disposed: Boolean
        get() = synchronized(this) { responded || isExpiredAt() }

    fun getRequestCode(): Long? {
        return requestCode
    }

    final override fun requestId(): MessageEnvelope {
        return requestId
    }

    fun isStateful(): Boolean {
        return stateful
    }

    /** Responds with [value] */
    override fun invoke(request: Request, value: T): Boolean {
        return respond(request, value, null)
    }

    fun getTimeout(): Long {
        return timeout
    }

    fun getCallback(): (ResponseCallback<T>, Request, MessageEnvelope?, T?, MessageEnvelope?, Any?, Boolean) -> Int {
        return callback
    }

    /** Resolves [current] with the request and responds with the next request id or the failure */
    final override fun processChunk(current: ChunkedList.Chunk): Boolean {

        // Process chunk (or create failure)
        val request = request
        // With no request left, the chunk still goes through resolveChunk and its failure is
        // raised here.
        val (next, failure) = resolveChunk(request, current)

        // Resolve failure
        if (failure != null) return when {
            request != null -> failWithReason(request, failure)
            else -> {
                // With no request to fail, the failure is marked and raised instead of delivered.
                markResponded(failure, true)
                failure.raiseFailureException()
            }
        }

        // Resolve request if any
        return when {
            request != null -> respond(request, next, null)
            else -> false
        }
    }

    final override fun responseTo(): Int {
        return responseTo
    }

    /** Finish this callback, delivering the pending value when [clear] */
    fun finish(clear: Boolean) {
        super.release()

        // Mark this as responded
        synchronized(this) {
            responded = true
            requestResponseMessage = null
        }

        // The reference is dropped after detaching. A second finish finds null and skips the
        // report below.
        val request = request.also { it?.detach(this) }
        synchronized(this) { this@ResponseCallback.request = null }

        // Report when no response arrived since the last accepted response message
        val lastResponse = responseTime
        // Zero means never responded. Negative means a message was accepted but not responded to
        // since; its negation is the previous response time.
        if (lastResponse <= 0 && request != null) {

            var log = if (lastResponse == 0L) {
                "never responded"
            } else {
                "last response at ${formatTime(-lastResponse)}"
            }
            val chunk = currentChunk()
            if (chunk != null) {
                val chunkAttempted = processChunkAttempted
                val chunkAttemptedAt = when {
                    chunkAttempted == null -> "not attempted"
                    // A non-negative value is a start time, and a negative one is a failure time
                    // stored negated.
                    chunkAttempted >= 0 -> "started at ${formatTime(chunkAttempted)}"
                    else -> "failed at ${formatTime(-chunkAttempted)}"
                }

                log = "$log, process chunks $chunkAttemptedAt: $chunk"
            }

            logResponse(request, IllegalStateException(log), true)
            request.logger().log(5, "Callback done without awaited response, %s -> %s", log, this@ResponseCallback)


        }

        // Only finish(true) delivers the pending value. Release does not.
        if (clear) {
            deliverPending()
        }
    }

    /** Deliver the [pendingValue] to [onDeliver]. This happens only once. */
    fun deliverPending() {
        if (stateful) {
            // The manager is cleared before delivery, so onDeliver runs at most once. It is only
            // set when stateful.
            val manager = manager.also {
                this.manager = null
            }
            val value = pendingValue
            pendingValue = null

            // A null value or missing manager is dropped without delivery.
            if (manager != null && value != null) {
                onDeliver(manager, value)
            }
        }
    }

    /** For debugging purposes */
    final override fun toString(): String = ObjectFormatter.format(
            this, requestCode, requestId, responseTo, timeout, expiryTime, responseTime
    )
}

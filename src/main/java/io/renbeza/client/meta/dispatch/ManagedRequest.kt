/*
 * Tracks one action invocation sent through a RequestDispatcher, from creation to disposal. It
 * holds the request's envelope id, its options, the progress timestamps and the wait, exec and
 * resp stats. The dispatcher drives it through process, abort and the chunk calls. Progress
 * strings from the remote side arrive through onUpdate, which records timestamps and logs them. An
 * attached ResponseCallback delegate, when present, supplies the current id, chunk and prepare
 * step. dispose stamps the disposal time and release drops the dispatcher, handler, capabilities
 * and delegate, after which reading manager raises a failure. The companion builds instances and
 * renders them as text, JSON, CSV or bundles from one shared field list.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.delegate
import android.content.ComponentName
import android.os.Handler
import android.os.PersistableBundle

import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.Handled
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.transaction.CardTransactionAction

import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging2.LogRecord
import io.renbeza.client.meta.logging2.LogScope
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.ChunkSize
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.logging2.TagContextSource
import io.renbeza.client.meta.util.ClientInfo
import io.renbeza.client.meta.util.ObjectFormatter
import io.renbeza.client.meta.util.StateFormat

import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * The constructor is private, so instances come only from create or forChunk; chunk copies made by
 * forChunk share the handler, the client infos and the same three stats objects as their parent.
 */
class ManagedRequest private constructor(
	manager: RequestDispatcher<out Action<*>>,

	val requestId: MessageEnvelope,
	options: RequestOptionsImpl,

	val info: ActionInvocation<out Action<*>>,

	override var handler: Handler?,
	override val requestCode: Long?,
	val remoteName: ComponentName?,

	val obtained: ClientInfo?,
	var received: ClientInfo?,

	val waitStats: RequestStats,
	val execStats: RequestStats,
	val respStats: RequestStats

) : BaseRequest<ManagedRequest>(250), Request, Handled, TagContextSource, DispatchListener {

	/**
	 * Snapshot taken at construction; the capabilities getter falls back to it when the holder has
	 * none, and release clears it.
	 */
	private var lastCapabilities: Capabilities2? = manager.client.clientManager.capabilities()
	/**
	 * Nullable so release can drop the dispatcher; the manager getter raises a failure once it is
	 * null.
	 */
	private var dispatcher: RequestDispatcher<out Action<*>>? = manager

	/**
	 * PUBLICATION mode may build the Date more than once under contention, but every build uses
	 * the same created value.
	 */
	val createdDate: Date by lazy(LazyThreadSafetyMode.PUBLICATION) { Date(created) }
	val actionInfo: ActionDescriptor<out Action<*>> = info.descriptor

	/**
	 * Every callback alias further down returns this same deque instance.
	 */
	val pendingCallbacks = ConcurrentLinkedDeque<Int>()

	/**
	 * Taken from the envelope when it carries a creation time, otherwise the construction time.
	 */
	override val created: Long = requestId.created ?: System.currentTimeMillis()
	override val log: DelegatingLogger = this.manager.log
	override val id: String = requestId.name

	// options handed in at creation, consumed once by the lazy options below
	private var pendingOptions: RequestOptionsImpl? = options
	/**
	 * The first read takes the pending options, clears them and resolves them through the manager
	 * unless the request is chunked, then sets optionsReady. Because lazy caches the result,
	 * resolution runs at most once. If release ran before the first read, pending is null and a
	 * failure is raised.
	 */
	override val options: RequestOptionsImpl by lazy {
		val pending = pendingOptions ?: ClientFailure(code = 330, detailedCode = 90, message = "!request").raiseFailureException(this)
		pendingOptions = null
		if (!chunked) {
			this.manager.resolveOptions(this, pending)
		}
		optionsReady = true
		pending
	}
	/**
	 * Becomes true only when options is first read and resolved; it never turns back to false
	 * here.
	 */
	var optionsReady: Boolean = false
		private set

	/**
	 * Read from several threads; a final state makes immutable() true and hides the activated and
	 * subscribed updates.
	 */
	@Volatile
	override var state: RequestState = RequestState.CREATED

	@Volatile
	var failure: FailureCode? = null
	/**
	 * These progress timestamps are set only by onUpdate, from the received client info at the
	 * time of the update.
	 */
	private var subscribed: ClientInfo? = null
	private var activated: ClientInfo? = null
	var cardTapped: ClientInfo? = null
	var submittedAt: ClientInfo? = null
		private set
	var lastState: String? = null
		private set

	override var duration: Long? = null
	var obtainDuration: Long? = null

	/** The key of the transaction this request belongs to, once set; see [RequestDispatcher.handlerKey]. */
	var group: String? = null
	/**
	 * Recomputed on every read through manager, so it raises a failure once the request is
	 * released.
	 */
	val defaultGroup: String? get() = manager.handlerKey(this)

	/** The card's processor and the terminal's support for the action, once the card is known. */
	val usage = Usage()

	/**
	 * Renders as processor then compatibility; with both unset it prints "null: ?".
	 */
	class Usage {
		var processor: PaymentProcessor? = null
		var compatibility: ClientCompatibility? = null
		override fun toString(): String = "$processor: ${compatibility ?: "?"}"
	}

	override var aborted: RequestHandlerOnAbort.Aborted? = null
	var abortHandler: RequestHandlerOnAbort? = null
		private set
	/**
	 * Read and written only through abortAttempted, under this object's monitor; the sign of the
	 * stored time tells whether the abort was initiated.
	 */
	private var abortAttemptedDate: Date? = null
	private var processedDate: Date? = null

	var attemptIndex: Int? = null

	@Volatile
	private var disposedTime: Long? = null

	@Volatile
	var delegate: ResponseCallback<*>? = null
		private set

	/**
	 * disposedTime is set only in dispose, so release alone does not make the request disposed.
	 */
	override val disposed: Boolean get() = disposedTime != null

	override val capabilities: Capabilities2
		get() {
			// When disposed the holder is skipped. Otherwise the holder's current value is used
			// and remembered, and the last remembered value is the fallback. With neither
			// available a failure is raised.
			val current = if (disposed) null else CapabilitiesHolder.current()?.also { lastCapabilities = it } ?: lastCapabilities
			return current ?: ClientFailure(code = 330, detailedCode = 92, message = "!capabilities").raiseFailureException(this)
		}

	override val manager: RequestDispatcher<out Action<*>>
		get() = dispatcher ?: ClientFailure(code = 330, detailedCode = 91, message = "!manager").raiseFailureException(this)

	override val action: Action<*> get() = info.action
	override val readOnly: Boolean get() = info.descriptor.query

	override fun immutable() = state.final
	override val updated: Long get() = received?.time ?: created

	override var processed: Long?
		get() = processedDate?.time
		set(value) {
			processedDate = value?.let { Date(it) }
		}

	/**
	 * Synchronized on the same monitor as abortRequest, which reenters it while holding the lock.
	 */
	override var abortAttempted: Long?
		get() = synchronized(this) { abortAttemptedDate?.time }
		set(value) {
			synchronized(this) {
				abortAttemptedDate = value?.let { Date(it) }
			}
		}

	/**
	 * Tri-state: null for actions that are not processing actions, otherwise whether a SUBMITTED
	 * update has been seen.
	 */
	override val submitted: Boolean? get() = if (info.action is ProcessingAction<*>) { submittedAt != null } else null

	override fun process(): Boolean = manager.process(this)

	@Suppress("UNCHECKED_CAST")
	override fun <T : RequestOptions> options(): T = options as T

	@Suppress("UNCHECKED_CAST")
	override fun <R, T : Action<R>> action(): T = info.action as T

	/** A card transaction is known by the id of its request. */
	override val transactionRequestId: String? get() = if (info.action is CardTransactionAction) id else null

	override val dispatchingCallback: Int? get() = CallbackRegistry.dispatchingCallback()

	/**
	 * Resolves a chunk copy and has that copy's own manager process it; returns false when no copy
	 * is resolved, and raises if resolution reports a failure.
	 */
	override fun processChunk(current: ChunkedList.Chunk): Boolean {
		val request = chunkRequest(current)
		return if (request != null) request.manager.process(request) else false
	}

	/**
	 * Passes ignoreFinal as false, so this turns false once the state is final.
	 */
	override val mustRemainInBackground: Boolean get() = remainInBackground(false)

	fun logger(): DelegatingLogger = log

	fun onUpdate(update: String?) {

		// May be null, in which case the matching timestamp below is set to null and the elapsed
		// time is logged as "?".
		val time = received
		// capability gate for reporting ACTIVE together with SUBSCRIBED: a recent remote
		val tracksSubscription = capabilities.remote.version >= PrivilegeDefaults.recentVersion

		// For example "CARD_TAPPED" becomes "card tapped".
		var message = update?.lowercase()?.replace("_", " ")

		when (update) {
			"SUBMITTED" -> submittedAt = time
			"CARD_TAPPED" -> cardTapped = time
			"SUBSCRIBED" -> {
				subscribed = time
				// For example SUBSCRIBED arriving before ACTIVE logs "subscribed but not active".
				message = "$message ${if (activated == null) "but not" else "and already"} ${"ACTIVE".lowercase()}"
			}
			"ACTIVE" -> {
				activated = time
				// Without a recent enough remote version the message stays just "active", because
				// subscription is not tracked.
				if (tracksSubscription) message = "$message${if (subscribed == null) " but not" else " and already"} ${"SUBSCRIBED".lowercase()}"
			}
			else -> {
				// Any other update is kept as lastState and produces no message of its own.
				lastState = update
				message = null
			}
		}

		val isActivated = activated != null
		val isSubscribed = subscribed != null

		// Level 4 once both ACTIVE and SUBSCRIBED were seen, or ACTIVE alone when subscription is
		// not tracked; otherwise 3. For example, with tracking and only ACTIVE seen, the level is
		// 3.
		var level = if (if (tracksSubscription) isActivated && isSubscribed else isActivated) 4 else 3
		// A silent update uses the logger's own level value. An app-switch request that has seen
		// only one of ACTIVE and SUBSCRIBED asks the manager to defer, with -11 when only
		// activated and -12 when only subscribed, over 2000 ms; if the manager accepts, the level
		// rises to 5.
		if (message == null) {
			level = log.value
		} else if (remainInBackground() && isActivated != isSubscribed && manager.deferUntilResumed(this, if (isActivated) -11 else -12, 2000L)) {
			level = 5
		}

		// The try covers only message formatting, so a formatting failure does not propagate out
		// of onUpdate.
		if (log.isEnabled(level)) {
			val entry: LogMessage? = try {
				// Elapsed time is the synced time of the received info minus created.
				log.message("Request %s in Renbeza after ~%sms: %#s -> %s", message, if (time != null) time.syncedTime() - created else "?", this, time)
			} catch (e: Throwable) {
				null
			}
			if (entry is LogMessage) {
				log.log(log.tag, level = level, entry)
			} else if (entry != null) {
				log.log(log.tag, level = level, entry)
			}
		}
	}

	/**
	 * Returns null once the state is final, unless ignoreFinal is set.
	 */
	fun activatedUpdate(ignoreFinal: Boolean = false) = if (ignoreFinal || !state.final) activated else null
	/**
	 * True only for background descriptors on unchunked requests, and only before a final state
	 * unless ignoreFinal is set.
	 */
	fun remainInBackground(ignoreFinal: Boolean = false) = actionInfo.background && !chunked && (ignoreFinal || !state.final)

	fun subscribedUpdate(ignoreFinal: Boolean = false) = if (ignoreFinal || !state.final) subscribed else null
	/**
	 * The delegate's id takes precedence over the envelope this request was built with.
	 */
	fun currentRequestId(): MessageEnvelope = delegate?.requestId() ?: requestId

	/**
	 * Null until disposed; for example, created at 1000 and disposed at 4500 gives 3500.
	 */
	fun totalDuration(): Long? = disposedTime?.let { it - created }

	override fun currentChunk(): Chunk? = delegate?.currentChunk() ?: requestId.chunk

	/**
	 * The base tags are always present. Final requests also get their failure and timings, plus
	 * every named stats object whose warn count is above zero.
	 */
	override fun resolveTags(scope: LogScope, tag: LogRecord): Map<String, Any?> {
		val map = mutableMapOf<String, Any?>(
				"request-id" to id,
				"request-type" to requestId.messageId,
				"request-args" to info.arguments.toList(),
				"request-group" to group,
				"request-usage" to usage,
				"request-state" to state,
				"request-aborted" to aborted,
				"request-processing" to processingState())
		if (state.final) {
			map["request-failure"] = failure
			map["request-time"] = duration
			map["request-time-total"] = totalDuration()
			map["request-time-obtain"] = obtainDuration
			for (name in RecordStore.names()) {
				val stats = stats(name)
				if (stats.warn > 0) {
					map["request-stats-$name"] = stats
				}
			}
		}
		return map
	}

	/**
	 * A chunk value of 0 to 5 gets the LARGE category and any other value gets NORMAL, so 5 is
	 * LARGE while 6 and -1 are NORMAL. Passing options forces this request's lazy options to
	 * resolve first.
	 */
	override fun forChunk(requestId: MessageEnvelope, current: Chunk): ManagedRequest {
		val index = current.value
		val size = if (index >= 0 && index < 6) ChunkSize.LARGE else ChunkSize.NORMAL
		return ManagedRequest(manager, requestId.withChunk(current.copy(category = size)), options, info, handler, requestCode, remoteName, obtained, received, waitStats, execStats, respStats)
	}

	/**
	 * Once a chunk has been attempted, set by the base class, no further chunk is accepted.
	 */
	override fun acceptChunk(current: Chunk): Boolean {
		if (processChunkAttempted != null) {
			return false
		}
		return super.acceptChunk(current)
	}

	/**
	 * Raises the failure reported by resolveChunk; otherwise returns the resolved copy, which may
	 * be null.
	 */
	fun chunkRequest(chunk: ChunkedList.Chunk): ManagedRequest? {
		val (request, failure) = resolveChunk(this, chunk)
		if (failure != null) {
			failure.raiseFailureException(this)
		}
		return request
	}

	/**
	 * The age is converted to the unit by truncation, so 59999 ms counts as 0 MINUTES and is not
	 * older than 1 minute.
	 */
	fun olderThan(maxAge: Long, unit: TimeUnit): Boolean = unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS) >= maxAge

	/**
	 * The public path takes the absolute value of the code and never coerces; quick is passed
	 * through unchanged.
	 */
	override fun abort(detailedCode: Int, reason: String?, quick: Boolean, onAbort: RequestHandlerOnAbort?): Boolean = abortRequest(abs(detailedCode), reason, false, quick, onAbort)

	/**
	 * By default a code of zero or below counts as coerced, and coerced or read-only requests
	 * abort quickly. A negative code also skips the missing-callback warning below.
	 */
	fun abortRequest(detailedCode: Int, reason: String?, coerced: Boolean = detailedCode <= 0, quick: Boolean = coerced || readOnly, onAbort: RequestHandlerOnAbort? = null): Boolean {
		var initiated = false
		synchronized(this) {
			// Only the first attempt acts; once a timestamp is stored, later calls return false
			// without contacting the dispatcher.
			if (abortAttempted == null) {
				abortHandler = onAbort
				val message = reason ?: "$detailedCode - request aborted: $id"
				if (detailedCode >= 0) {
					val action = info.action
					// Warns at level 5 when a processing action is aborted with no abort callback
					// given and the action does not handle aborts itself.
					if (action is ProcessingAction<*> && onAbort == null && action !is RequestHandlerOnAbort) {
						log.log(5, "%sbort %s client without action callback: %s -> (%d, %s)", if (quick) "Quick a" else "A", if (coerced) "coerced for" else "requested by", this, detailedCode, message)
					}
				}
				val current = dispatcher
				// A released request has no dispatcher, so the abort counts as not accepted.
				val (accepted, failure) = current?.abort(this, detailedCode, message, coerced, quick) ?: Pair(false, null)
				initiated = accepted
				// a negative timestamp marks an abort that was not initiated
				abortAttempted = System.currentTimeMillis() * (if (!initiated) -1 else 1)
				// The delegate is released only when a dispatcher was present to receive the
				// abort.
				if (current != null) {
					delegate?.release()
				}
			}
		}
		return initiated
	}

	override fun dispose(clear: Boolean) {
		// Repeated calls keep the first disposal time but still run release again.
		if (disposedTime == null) {
			disposedTime = System.currentTimeMillis()
		}
		release()
	}

	/**
	 * Drops every reference the request holds, then detaches with itself as caller, which clears
	 * and finishes the delegate.
	 */
	override fun release() {
		super.release()
		dispatcher = null
		pendingOptions = null
		lastCapabilities = null
		abortHandler = null
		handler = null
		detach()
	}

	/**
	 * A present delegate fully replaces the base prepare step.
	 */
	override fun <T> prepare(data: T, chunkable: Boolean): Pair<T, ClientFailure?> = delegate?.prepare(data, chunkable) ?: super.prepare(data, chunkable)

	/**
	 * For any caller, a missing or stateless delegate is cleared. When the request detaches
	 * itself, the delegate is always cleared and the previous one is finished with true.
	 */
	fun detach(caller: BaseRequest<*> = this) {
		val current = delegate
		if (current == null || !current.isStateful()) {
			delegate = null
		}
		if (caller == this) {
			delegate = null
			current?.finish(true)
		}
	}

	@Suppress("UNCHECKED_CAST")
	fun <T, C : ResponseCallback<T>> attachDelegate(factory: (C?) -> C): C {
		val current = delegate as? C
		return if (current != null && !current.disposed) { current } else { factory(current).also { delegate = it } }
	}

	/**
	 * "wait" and "exec" select their own stats; every other name, including "resp", selects
	 * respStats.
	 */
	fun stats(name: String): RequestStats {
		return when (name) {
			"wait" -> waitStats
			"exec" -> execStats
			else -> respStats
		}
	}

	fun isSuccessful(request: Request) = request.state == RequestState.SUCCEEDED

	/**
	 * Card transactions also include the card-tap time, other non-query actions leave it out, and
	 * queries return null.
	 */
	private fun processingState(prefix: String = ""): String? {
		val info = info
		if (info.action is CardTransactionAction) {
			return StateFormat.format(prefix, subscribed, activated, cardTapped, submitted)
		}
		if (!info.descriptor.query) {
			return StateFormat.format(prefix, subscribed, activated, submitted)
		}
		return null
	}

	@Suppress("UNCHECKED_CAST")
	override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = when (type.delegate()) {
		OutputTypes.STRING -> describe(this, alternate) as T
		OutputTypes.SHORT_STRING -> shortDescription(this) as T
		OutputTypes.JSON -> toJson(this, type as OutputType<String>, alternate) as T
		OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
		OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index) as T
		OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
		else -> null
	}

	override fun toString(): String = describe(this)

	/** The order of creation of this request, for thread names. */
	val sequence: Int = SEQUENCE.incrementAndGet()

	/** The handler callbacks of this request run on, once resolved. */
	var cachedHandler: Handler? = null

	/** Whether the request was handed to its final callback. */
	@Volatile
	var dispatched: Boolean = false
		private set

	// The names the dispatch code also reads these by.
	val requestState: RequestState get() = state
	val key: String get() = id
	val activeCallbacks: ConcurrentLinkedDeque<Int> get() = pendingCallbacks
	val dispatching: ConcurrentLinkedDeque<Int> get() = pendingCallbacks
	val definition: ActionDescriptor<out Action<*>> get() = actionInfo
	/** Failures of this request originate where its action runs. */
	val origin: io.renbeza.client.Tier get() = io.renbeza.client.Tier.LOCAL
	/**
	 * All three of these return the same pendingCallbacks deque.
	 */
	fun pendingCallbacks(): ConcurrentLinkedDeque<Int> = pendingCallbacks
	fun activeCallbacks(): ConcurrentLinkedDeque<Int> = pendingCallbacks
	fun callbackIds(): ConcurrentLinkedDeque<Int> = pendingCallbacks
	fun execStats(): RequestStats = execStats
	fun callbackStats(): RequestStats = execStats
	fun getStats(name: String): RequestStats = stats(name)
	fun serial(): Int = sequence
	override fun requestId(): MessageEnvelope = requestId
	fun info(): ActionInvocation<out Action<*>> = info
	fun actionInfo(): ActionDescriptor<out Action<*>> = actionInfo
	fun remoteName(): ComponentName? = remoteName
	fun isOlderThan(maxAge: Long, unit: TimeUnit): Boolean = olderThan(maxAge, unit)
	/** Whether the request switches to the Renbeza app, so the app has to come back after it. */
	fun isAppSwitch(): Boolean = remainInBackground()
	/** Whether the Renbeza app shows the request. */
	fun isVisible(ignoreFinal: Boolean): Boolean = activatedUpdate(ignoreFinal) != null
	/** Whether the options are locked once the request changes state. */
	fun locksOptions(): Boolean = !chunked
	fun updateStatus(status: String) = onUpdate(status)
	/**
	 * One-way: nothing in this class sets dispatched back to false.
	 */
	fun markDispatched() {
		dispatched = true
	}
	/** The response callback the request awaits, if any. */
	fun abortDetails(): Action.Callback<*>? = delegate as? Action.Callback<*>

	companion object {

		// Shared by every instance, so the first request built in the process gets sequence 1.
		private val SEQUENCE = java.util.concurrent.atomic.AtomicInteger()

		fun create(
				manager: RequestDispatcher<out Action<*>>,
				options: RequestOptionsImpl,
				info: ActionInvocation<out Action<*>>,
				handler: Handler?,
				requestCode: Long?,
				remoteName: ComponentName?,
				obtained: ClientInfo?
		): ManagedRequest {
			// The envelope comes from the options' id, and the three stats objects are keyed by
			// that id under the names that stats() selects.
			val i = options.id

			return ManagedRequest(
					manager,
					i,
					options,
					info,
					handler,
					requestCode,
					remoteName,
					obtained,
					null,
					waitStats = RecordStore.create(manager, "wait", i),
					execStats = RecordStore.create(manager, "exec", i),
					respStats = RecordStore.create(manager, "resp", i)
			)
		}

		// One field list feeds the JSON, bundle and CSV outputs. Reading request.options triggers
		// the lazy resolution if it has not run yet.
		fun <T> fields(builder: OutputBuilder<T>, request: ManagedRequest, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
			return builder
					.field("id", request.currentRequestId())
					.field("transactionRequestId", request.transactionRequestId, false)
					.field("chunk", request.currentChunk(), false, alternate)
					.field("requestCode", request.requestCode, false)
					.field("operation", request.info.operation)
					.field("operationName", CallbackNames.describe(request.info.operation), false)
					.field("state", request.state)
					.field("failure", request.failure, false)
					.field("processingState", request.processingState(), false)
					.field("action", request.actionInfo.action)
					.field("created", request.createdDate, alternate = alternate)
					.field("subscribed", request.subscribed, false, alternate)
					.field("activated", request.activated, false, alternate)
					.field("cardTapped", request.cardTapped, false, alternate)
					.field("submitted", request.submittedAt, false, alternate)
					.field("processed", request.processedDate, alternate = alternate)
					.field("duration", request.duration, false)
					.field("durationTotal", request.totalDuration(), false)
					.field("durationObtain", request.obtainDuration)
					.field("abortAttempted", request.abortAttemptedDate, false, alternate)
					.field("aborted", request.aborted, false)
					.field("synchronizedTime", request.received ?: request.obtained, alternate = alternate)
					.field("options", request.options, alternate = alternate)
		}

		// The final flag is true for a final state other than SUCCEEDED, or when no obtained info
		// exists.
		private fun shortDescription(request: ManagedRequest): String = ObjectFormatter.format(request, "Request",
				arrayOf(request.requestCode, request.currentRequestId().name, request.state, request.failure, request.processingState("s:")),
				request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null)

		// In alternate mode this returns the short form instead.
		private fun describe(request: ManagedRequest, alternate: Boolean = false): String {
			if (alternate) {
				return shortDescription(request)
			}

			val requestId = request.currentRequestId()
			var label: String? = requestId.summary
			val name = requestId.name
			// The summary is dropped when it repeats the name, so the name is not printed twice.
			if (label == name) {
				label = null
			}

			// Same condition as in shortDescription; it also decides whether lastState is shown.
			val finished = request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null

			return ObjectFormatter.format(request, "Request",
					arrayOf(
							CallbackNames.describe(request.info.operation, true),
							request.requestCode,
							label,
							request.attemptIndex,
							name,
							request.created,
							request.processed,
							request.duration,
							request.state,
							request.failure,
							request.processingState("s:"),
							request.obtained,
							request.received,
							request.abortAttempted,
							request.action,
							if (finished) request.lastState else null,
							request.pendingCallbacks,
							request.subscribed,
							request.activated,
							request.cardTapped,
							request.submittedAt
					),
					finished
			)
		}

		// The three renderers differ only in the builder they pass; only CSV receives the row
		// index.
		private fun toJson(request: ManagedRequest, type: OutputType<String>, alternate: Boolean): String = fields(JsonOutput(type), request, alternate).build()
		private fun toBundle(request: ManagedRequest, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle = fields(BundleOutput(type), request, alternate).build()
		private fun toCsv(request: ManagedRequest, type: OutputType<String>, alternate: Boolean, index: Int?): String = fields(CsvOutput(type, index), request, alternate, index).build()

	}
}

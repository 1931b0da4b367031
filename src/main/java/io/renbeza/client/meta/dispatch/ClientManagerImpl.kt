/*
 * Manages one client: it answers queries about that client, its connection, its requests and its
 * integrator, and delivers results to caller callbacks. Connection state lives in the shared
 * CapabilitiesHolder, so every read of capabilities, readiness or connection goes there rather
 * than to this instance. Request and history queries are handed straight to the RecordStore passed
 * in. Callbacks never run on the calling thread: dispatch posts them to callbackHandler() with a
 * numeric callback id. withOptions turns option differences into bit flags, tears the client down
 * through releaseRequests when anything differs, registers a client with the new options and
 * reconnects it if the old one was connected.
 */
package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.os.Handler
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.DEFAULT_THREAD_NAME
import io.renbeza.client.ClientManager
import io.renbeza.client.ClientOptions
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.component3
import io.renbeza.client.domain.component4
import io.renbeza.client.domain.component5
import io.renbeza.client.domain.component6
import io.renbeza.client.domain.component7
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.util.ObjectFormatter
import io.renbeza.client.meta.util.Scheduling
import io.renbeza.client.meta.platform.ComponentAccess
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.transaction.TransactionAction
import java.util.Arrays
import java.util.concurrent.TimeUnit

/**
 * Gets its Client2 from the given store, so the store and the client must already be linked when
 * the manager is constructed.
 */
class ClientManagerImpl(private val requests: RecordStore<Action<*>>) : ClientManager, ActionSink<Action<*>> {

    //
    // Common
    //

    private val clientImpl: Client2 = requests.client()

    // snapshot of the integrator as registered with the client options
    private val integrator: Integrator = client().clientOptions.integrator.snapshot()

    /**
     * Computed once at construction; later changes to SdkVersions do not affect it.
     */
    override val minSdkVersion: String = SdkVersions.minimum().toString()

    /**
     * Built on first read from the client's live options, not from the integrator snapshot held
     * below.
     */
    override val descriptor: AppInfo by lazy {
        val options = clientImpl.options
        AppInfo(options.application, options.integrator.merchant, options.integrator.environment.appId)
    }

    val activityStack: ComponentAccess.ActivityAccess by lazy {
        ComponentAccess.createAccess(clientImpl.components(), Activity::class.java)
    }

    /**
     * Captured once, so releaseRequests flushes this instance even if clientImpl.log is replaced
     * later; logger() and log read clientImpl.log on every call.
     */
    private val logHolder: DelegatingLogger = client().log

    // helper to maintain the resume state
    val activityTracker: ActivityTracker = ActivityTracker(client())

    /**
     * LazyThreadSafetyMode.NONE does no locking, so the first read must not happen on two threads
     * at once.
     */
    val connector: CapabilitiesHolder by lazy(LazyThreadSafetyMode.NONE) { CapabilitiesHolder.create(clientImpl) }

    /**
     * Built from the integrator snapshot, so later option changes reach it only through a new
     * manager.
     */
    val targets: TargetProvider = TargetProvider(clientImpl.options.application, integrator.target, integrator.targetApps, integrator.label)

    override fun client(): Client2 {
        return clientImpl
    }

    /**
     * Null until a connection has stored capabilities in the shared holder.
     */
    override fun capabilities(): CapabilitiesImpl? {
        return CapabilitiesHolder.current()
    }

    override fun logger(): DelegatingLogger {
        return clientImpl.log
    }

    /**
     * Null when there are no cached capabilities or they carry no readiness.
     */
    override val authenticated: Boolean?
        get() {
            return CapabilitiesHolder.current()?.readiness?.authenticated
        }

    override val configured: Boolean?
        get() {
            return CapabilitiesHolder.current()?.readiness?.configured
        }

    /**
     * dispatch posts with id 20 for connect results and 5 for target resolution.
     */
    override val dispatchingCallback: Int?
        get() {
            return CallbackDispatcher.currentCallback()
        }

    //
    // Connection
    //

    override fun recordStore(): RecordStore<Action<*>> = requests

    /**
     * The reason is cut to 64 characters and defaults to "connect". Two retries allow up to three
     * connector attempts in total.
     */
    override fun connect(reason: String?, callback: CallerCallback<Capabilities?>?) {
        connectAttempt(reason?.take(64) ?: "connect", callback, 2)
    }

    /**
     * Rechecks the cache on every attempt, so capabilities that arrive during a retry delay are
     * picked up by the next attempt.
     */
    fun connectAttempt(reason: String, callback: CallerCallback<Capabilities?>?, retry: Int) {
        // Cached capabilities are delivered straight away on the callback handler without
        // reconnecting, unless they need a refresh.
        val current = CapabilitiesHolder.current()
        // The cached branch below relies on needsRefresh returning true whenever current is null,
        // because current!! would throw otherwise.
        if (current.needsRefresh(null)) {
            connector.connect(reason) { result, error ->
                if (callback != null) {
                    var failure: Failure? = error
                    if (result == null && error == null) {
                        // With retry 2, the attempt is rescheduled 100 ms later with retry 1, then
                        // with retry 0. At 0, or when scheduling returns null, the synthesized
                        // failure is delivered instead.
                        if (retry > 0) {
                            val handler = callbackHandler()
                            // retry a bit later while neither capabilities nor a failure has arrived
                            if (Scheduling.schedule(handler, 100L, logger(), "cp", null) { connectAttempt(reason, callback, retry - 1) } != null) {
                                return@connect
                            }
                        }
                        // Only built when the connector returned neither capabilities nor an
                        // error.
                        failure = ClientFailure(code = 480, detailedCode = 69, severity = 100, message = "!capabilities")
                    }
                    // The scope is this, never null, so the callback is always posted, with
                    // callback id 20.
                    dispatch(this, 20) { callback.invoke(result, failure) }
                }
            }
            // Returns here so the cached-capabilities branch cannot also deliver a result.
            return
        }
        if (callback != null) {
            dispatch(this, 20) { callback.invoke(current!!, null) }
        }
    }

    override val capabilities: Capabilities?
        get() {
            return CapabilitiesHolder.current()
        }

    override val connected: Boolean
        get() {
            return CapabilitiesHolder.isConnected()
        }

    override fun disconnect(reason: String) {
        logEvent(Entity.POS.toString(), reason)
    }

    /**
     * Does nothing when not connected. The reason is cut to 64 characters before it is passed on.
     */
    fun logEvent(caller: String, reason: String) {
        if (CapabilitiesHolder.isConnected()) {
            CapabilitiesHolder.disconnect(caller, reason.take(64))
        }
    }

    //
    // Integrator
    //

    fun getIntegratorId(): String {
        return integrator.id
    }

    fun getIntegratorMerchant(): String {
        return integrator.merchant
    }

    /**
     * Returns a copy, so callers cannot change the snapshot's secret.
     */
    fun getIntegratorSecret(): IntArray {
        val secret = integrator.secret
        return Arrays.copyOf(secret, secret.size)
    }

    fun getEnvironment(): IntegratorEnvironment {
        return integrator.environment
    }

    fun getIntegratorTarget(): RenbezaTarget {
        // Prefers the target reported by the current capabilities and falls back to the registered
        // one.
        return CapabilitiesHolder.current()?.target ?: integrator.target
    }

    fun getIntegratorLabel(): String? {
        return integrator.label
    }

    //
    // Logging
    //

    override val log: DelegatingLogger
        get() {
            return clientImpl.log
        }

    //
    // Refer
    //

    override val client: Client
        get() {
            return clientImpl
        }

    //
    // Threading
    //

    fun callbackHandler(): Handler {
        // When the options supply a handler, it is wrapped through HandlerFactory using the
        // default thread name and the configured thread naming; otherwise the main-thread handler
        // is used. This is evaluated again on every call.
        return clientImpl.options.handler?.let { HandlerFactory.create(DEFAULT_THREAD_NAME, it, clientImpl.options.threadNaming, false) } ?: MainThreadExecutor.handler
    }

    /**
     * Returns false only for a null scope; the posted block runs later on the callback handler. A
     * failure from the block is only logged, at level 3. Exec stats are added only when level 2 is
     * enabled and the handler is an ExecThread.
     */
    fun <S> dispatch(scope: S?, callbackId: Int, dispatch: (S) -> Unit): Boolean {
        if (scope != null) {
            CallbackDispatcher.post(callbackHandler(), callbackId) {
                val failure = CallbackDispatcher.execute(scope, dispatch)
                if (failure != null) {
                    val log = client().internalLog()
                    if (log.isEnabled(3)) {
                        log.log(3, "Callback handler: %s - %s", callbackHandler(), (callbackHandler() as? ExecThread)?.execStats?.takeIf { log.isEnabled(2) })
                    }
                }
            }
            return true
        }
        return false
    }

    //
    // Actions
    //

    fun descriptorOf(action: Class<out Action<*>>): ActionDescriptor<*>? {
        // Transaction actions are looked up in the transaction manager; every other action type
        // goes to the config manager.
        return (if (TransactionAction::class.java.isAssignableFrom(action)) clientImpl.transactionManager
        else clientImpl.configManager).findHandlerForType(action, false)
    }

    fun actionOf(messageId: MessageId2?): Class<out Action<*>>? {
        // Variant 10 selects transactions and 20 selects config. A null messageId or any other
        // variant yields null without a lookup.
        val registry = when (messageId?.variant) {
            10 -> clientImpl.transactionManager
            20 -> clientImpl.configManager
            else -> null
        }
        return registry?.resolveMessageClass(messageId)
    }

    //
    // Requests
    //

    override fun requestsList(): List<ActionRecord<out Action<*>>> {
        return requests.requestsList()
    }

    override fun findRequest(requestId: String): ActionRecord<out Action<*>>? {
        return requests.findRequest(requestId)
    }

    override fun watchRequests(predicate: (ActionRecord<out Action<*>>, Int, Int) -> Int): ActionSink.Selection<ActionRecord<out Action<*>>> {
        // Watches the list as it is at call time.
        return requests.watch(requests.requestsList(), predicate)
    }

    override fun watchRequestStates(predicate: (ManagedRequest, Int, Int) -> Int): ActionSink.Selection<ManagedRequest> {
        return requests.watchRequestStates(predicate)
    }

    @AnyThread
    override fun iterator(): Iterator<Processed> {
        return requests.processed().iterator()
    }

    @AnyThread
    override fun processed(requestId: String?): Processed? {
        return requests.processed(requestId)
    }

    @AnyThread
    override fun processed(): List<Processed> {
        return requests.processed()
    }

    @AnyThread
    override fun requested(requestId: String): Request? {
        return requests.requested(requestId)
    }

    @AnyThread
    override fun requested(): List<Request> {
        return requests.requested()
    }

    override val processing: Boolean
        get() {
            return requests.processing
        }

    fun pendingRequests(): Int {
        // Counts under the index lock so the size is read consistently with writers holding the
        // same lock.
        return synchronized(requests.index) { requests.index.byId.size }
    }

    override fun dispose(): List<Request> {
        // 63 is 1|2|4|8|16|32, every change flag that withOptions can set.
        return releaseRequests(63)
    }

    /**
     * Order: stop activity tracking, flush logs, clear the shared capabilities, dispose the client
     * in the registry, then release the store. The list returned comes from the registry step.
     */
    fun releaseRequests(closeables: Int): List<Request> {
        activityTracker.release()
        logHolder.flush()
        CapabilitiesHolder.reset()
        val list = ClientRegistry.dispose(clientImpl, closeables)
        requests.release()
        return list
    }

    override fun targets(callback: CallerCallback<Set<RenbezaTargetApp>?>) {
        // Resolution runs on the callback handler with id 5. FailureException is unwrapped, and
        // any other throwable becomes a ClientFailure. The callback gets a set or a failure, never
        // both.
        dispatch(this, 5) { manager ->
            var failure: Failure? = null
            var resolved: Set<RenbezaTargetApp>? = null
            try {
                resolved = manager.targets.resolve()
            } catch (e: FailureException) {
                failure = e.failure
            } catch (e: Throwable) {
                failure = ClientFailure.fromReason(e)
            }
            callback(resolved, failure)
        }
    }

    //
    // Skew
    //

    override fun timeSkew(unit: TimeUnit): Long? {
        // Null until the client has a time skew.
        val skew = clientImpl.timeSkew ?: return null
        return skew.offset(unit)
    }

    override fun sinceLastUpdate(unit: TimeUnit): Long? {
        val skew = clientImpl.timeSkew ?: return null
        // For example, if the skew was updated 10,000 ms ago, SECONDS yields 10.
        return unit.convert(System.currentTimeMillis() - skew.updatedAt, TimeUnit.MILLISECONDS)
    }

    fun getElapsedSinceStart(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {
        val startedAt = clientImpl.startedAt ?: return null
        return unit.convert(System.currentTimeMillis() - startedAt.toLong(), TimeUnit.MILLISECONDS)
    }

    //
    // Resuming
    //

    override val resumed: Boolean
        get() {
            // A null answer from the tracker counts as not resumed.
            return activityTracker.isResumed() == true
        }

    override val resumedActivity: Activity?
        get() {
            return activityTracker.resumedActivity()
        }

    override val mustRemainInBackground: Boolean
        get() {
            // True while any request remains in the index.
            return pendingRequests() > 0
        }

    //
    // Quarantine
    //

    override val quarantinedUntil: Long?
        get() {
            return Quarantine.until()
        }

    //
    // Client
    //

    override val disposed: Boolean
        get() {
            // True once the registry's current client is a different instance from this one.
            return clientImpl !== ClientRegistry.current(true)
        }

    override fun withOptions(options: ClientOptions): Client {
        // Destructured through the imported component1 to component7 extensions.
        val (id, merchant, secret, environment, target, targetApps, label) = options.integrator
        // Validation level 0 gives the failure a severity of 70.
        validateIntegrator(id, merchant, secret, environment, target, targetApps, label, 0)?.let { throw it.asFailureException() }

        val current = client().clientOptions
        var changes = 0
        // A difference is flagged only when the old value is non-null. For example, going from no
        // handler to a handler is not flagged, and the handler is not re-checked in the condition
        // below.
        val compare = { old: Any?, new: Any?, flag: Int ->
            val same = old == new
            if (!same && old != null) {
                changes = flag or changes
            }
            same
        }
        compare(current.handler, options.handler, 1)
        compare(current.logOptions, options.logOptions, 16)
        compare(current.requestHandler, options.requestHandler, 2)
        compare(current.failureHandler, options.failureHandler, 4)
        compare(current.clientHandler, options.clientHandler, 8)
        // An id change sets 0x20 even when the old id was empty.
        if (id != current.integrator.id) {
            changes = changes or 0x20
        }
        // A thread-naming change reuses flag 1, the handler flag.
        if (current.threadNaming != options.threadNaming) {
            changes = changes or 1
        }

        val reconnect: Boolean
        // Any difference in these fields also takes the release path, even when changes is 0, in
        // which case releaseRequests gets 0.
        if (changes == 0 && current.defaultPosLocale == options.defaultPosLocale
            && current.resumed == options.resumed
            && current.resumedDeadline == options.resumedDeadline
            && current.activityToResume == options.activityToResume
            && current.compatibility == options.compatibility
            && current.supportability == options.supportability
            && current.stickiness == options.stickiness
            && current.switchBackTimeout == options.switchBackTimeout
            && current.statsOptions == options.statsOptions
        ) {
            reconnect = false
        } else {
            // Read before releasing, because releaseRequests resets the shared capabilities.
            reconnect = CapabilitiesHolder.isConnected()
            releaseRequests(changes)
        }

        // Reconnects through the newly registered client's manager, not through this one.
        val client = ClientRegistry.register { options }
        if (reconnect) {
            client.clientManager.connect("pos new options")
        }
        return client
    }

    fun validateIntegrator(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget? = null,
        targetApps: List<RenbezaTargetApp>? = null,
        label: String? = null,
        validation: Int
    ): ClientFailure? {
        // Compares against the client's live options, not the snapshot taken at construction.
        val integrator = clientImpl.clientOptions.integrator
        val registeredTarget = integrator.target
        val requestedTarget = target ?: registeredTarget
        val apps = (targetApps ?: integrator.targetApps)?.toSet()
        val resolvedLabel = label ?: integrator.label

        // null when either side targets any app, else whether both target the same
        val sameTarget: Boolean? = when (registeredTarget) {
            // Registered ANY with requested ANY gives true, and ANY against a specific target
            // gives null. Two specific targets give true when equal and false when they differ.
            RenbezaTarget.ANY -> if (requestedTarget != RenbezaTarget.ANY) null else true
            else -> if (requestedTarget == RenbezaTarget.ANY) null else registeredTarget == requestedTarget
        }

        // 10: disposed, 11-13: blank values, 20-25: conflicting integrator, 30-31: conflicting apps or label
        val hint: Int? = when {
            // The first matching case wins. With the same target, a different id gives 20, and the
            // same id with a different secret gives 21. When the targets differ, the same id gives
            // 24, a different id with a different secret passes, and a different id with the same
            // secret gives 25.
            disposed -> 10
            id.isBlank() -> 11
            merchant.isBlank() -> 12
            secret.isEmpty() -> 13
            merchant != integrator.merchant -> 22
            environment.resolve(clientImpl.clientOptions.application) != integrator.environment -> 23
            apps != integrator.targetApps?.toSet() -> 30
            resolvedLabel != integrator.label -> 31
            sameTarget == true -> when {
                id != integrator.id -> 20
                Arrays.equals(secret, integrator.secret) -> null
                else -> 21
            }
            sameTarget != false -> null
            id == integrator.id -> 24
            !Arrays.equals(secret, integrator.secret) -> null
            else -> 25
        }

        if (hint != null) {
            // A disposed client reports code 110; every other hint reports 120 with the hint as
            // detailed code.
            val (code, message) = if (hint == 10) Pair(110, "client disposed") else Pair(120, "invalid integrator")
            return ClientFailure(code = code, detailedCode = hint, severity = validation + 70, message = message)
        }
        return null
    }

    //
    // Common
    //

    override fun toString(): String {
        // The last argument is true while a quarantine end time is set.
        return ObjectFormatter.format(this, "ClientManager", emptyArray<Any?>(), Quarantine.until() != null)

    }
}

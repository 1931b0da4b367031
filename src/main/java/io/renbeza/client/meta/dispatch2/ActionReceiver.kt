/*
 * Turns the methods of a scope object into broadcast and message handlers. Each method that
 * RemoteCallFacade resolves to a Dispatcher becomes an ActionBinding keyed by action name, and
 * those names form the IntentFilter the receiver registers with. A call can arrive as a broadcast
 * through onReceive, as a Message through the Messenger's tunnel handler, or through dispatch, and
 * all three end in ActionBinding.invoke, which rebuilds the method's arguments from a Bundle and
 * calls the method reflectively on the scope. The action map is filled only when filter is first
 * read, so register, dispatch or a read of filter must happen before onReceive or handleMessage
 * can find a binding. After a handled call, release unregisters the receiver when the last once
 * binding is gone or a timeout is pending.
 */
package io.renbeza.client.meta.dispatch2

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import androidx.annotation.AnyThread
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging2.LogProvider
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.ModuleResolver
import io.renbeza.client.meta.util.ObjectFormatter
import io.renbeza.client.meta.util.ProcessId
import io.renbeza.client.meta.util.ReceiverContract
import io.renbeza.client.meta.util.Scheduling
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * The mapper may replace each resolved Dispatcher, override its once flag with a non-null Boolean,
 * and supply the parameter types used to read arguments; null selects DefaultMapper, which changes
 * nothing.
 */
open class ActionReceiver(
    context: Context?,
    open val handlerOrLooper: Any? = null /* Handler | Looper */,
    private val forTunnel: Boolean,
    scope: Any? = null,
    override val process: ProcessId,
    private val logProvider: LogProvider? = null,
    private val permission: String? = null,
    private val enforceProcess: Boolean = isEnabled(),
    mapper: ((Dispatcher) -> Triple<Dispatcher, Boolean?, Array<Class<*>>?>)?
) : BroadcastReceiver(), Handler.Callback, ReceiverContract, ExceptionHandler {

    /**
     * Passes a null mapper, so DefaultMapper applies.
     */
    @JvmOverloads
    constructor(
        context: Context?, handlerOrLooper: Any? = null, scope: Any? = null, process: ProcessId,
        logProvider: LogProvider? = null, permission: String? = null,
        enforceProcess: Boolean = isEnabled(), forTunnel: Boolean = false
    ) : this(context, handlerOrLooper, forTunnel, scope, process, logProvider, permission, enforceProcess, null)

    /**
     * Resolves the ProcessId from the module name and affiliation through ModuleResolver before
     * delegating.
     */
    @JvmOverloads
    constructor(
        context: Context?, handlerOrLooper: Any? = null, scope: Any? = null, module: String, affiliation: Affiliation,
        logProvider: LogProvider? = null, permission: String? = null,
        enforceProcess: Boolean = isEnabled(), forTunnel: Boolean = false
    ) : this(
        context, handlerOrLooper, scope, ModuleResolver.resolve(context, module, affiliation), logProvider,
        permission, enforceProcess, forTunnel
    )

    /**
     * Only the application context is kept, so a null context or one with no application context
     * makes construction fail with IllegalArgumentException.
     */
    val context: Context = context?.applicationContext
        ?: throw IllegalArgumentException("${process.currentAffiliation()} - no application context: $context")

    /**
     * With no scope given, the receiver itself is the object whose methods are scanned and
     * invoked, so a subclass can declare its handlers directly.
     */
    @Suppress("LeakingThis")
    private val scope: Any = scope ?: this@ActionReceiver

    /**
     * Resolved once, at construction, from the scope; onError rethrows instead of delegating when
     * this resolves to the receiver itself.
     */
    val fallback: ExceptionHandler = CallbackResolver.instance.resolve(this.scope) ?: FallbackSink()

    private val mapper: (Dispatcher) -> Triple<Dispatcher, Boolean?, Array<Class<*>>?> = mapper ?: DefaultMapper

    /**
     * Set by register only when a timeout was scheduled. Running it cancels the scheduled callback
     * and clears this field, and while it is set the next handled call releases the receiver.
     */
    @Volatile
    private var timeoutTask: Runnable? = null

    /**
     * Handler used for registration, for posting dispatched calls and for scheduling the timeout;
     * it is a tunnel handler only when the constructor's forTunnel was true.
     */
    val handler: Handler by lazy {
        resolveHandler(forTunnel)
    }

    /**
     * Always built with a tunnel handler, so Messages sent to this Messenger reach handleMessage;
     * it is a separate Handler instance from handler.
     */
    val messenger: Messenger by lazy {
        Messenger(resolveHandler(true))
    }

    /**
     * When handlerOrLooper yields a Handler, that Handler is used as it is, or wrapped in a
     * TunnelHandler on its looper if a tunnel is asked for and it is not one already. Otherwise a
     * new TunnelHandler runs on the looper taken from handlerOrLooper, or on the main looper when
     * there is none. provided records whether the caller supplied the Handler or Looper and only
     * feeds the log line.
     */
    private fun resolveHandler(forTunnel: Boolean): Handler {
        val source = handlerOrLooper
        val h = Scheduling.handlerOf(source)
        val (result, provided) = if (h != null) {
            val chosen = if (forTunnel && (h as? TunnelHandler)?.isTunnel != true) {
                TunnelHandler(h)
            } else {
                h
            }
            Pair<Handler, Boolean>(chosen, true)
        } else {
            val looper = source?.let { Scheduling.looperOf(it) }
            Pair<Handler, Boolean>(TunnelHandler(looper ?: Looper.getMainLooper(), forTunnel), looper != null)
        }
        val l = log
        val affiliation = process.currentAffiliation()
        // Only handlers that Scheduling reports as marked are logged, at level 5.
        if (Scheduling.isMarked(result)) {
            emit(l, 5, affiliation) {
                it.message(
                    null,
                    "__8f6c874710a077c918aaea54cada50ec__%s__ab0523462b9990348375dbe6e9cd299248ebd9a042150aa649e269461c6441d4__%s",
                    *arrayOf<Any?>(
                        if (provided) "provided" else "used",
                        if (result is TunnelHandler) result.toString() else "$result - $this"
                    )
                )
            }
        }
        return result
    }

    /**
     * Becomes the fallback when CallbackResolver finds no handler for the scope; it keeps
     * ExceptionHandler's own behaviour.
     */
    private class FallbackSink : ExceptionHandler

    /**
     * Clears the field so that toString and ActionBinding.invoke no longer see a pending timeout,
     * then removes the scheduled callback from handler.
     */
    private fun cancelTimeout(runnable: Runnable) {
        timeoutTask = null
        handler.removeCallbacks(runnable)
    }

    // checks the level, builds the entry (a failing build drops it) and writes it under the affiliation's tag
    private fun emit(log: Log2?, level: Int, affiliation: Affiliation?, persist: Boolean = false, message: (Log2) -> Any?) {
        if (log == null || !log.isEnabled(level)) {
            return
        }
        val entry = try {
            message(log)
        } catch (e: Throwable) {
            null
        }
        // A LogMessage and any other non-null value are written the same way; a null result writes
        // nothing.
        if (entry is LogMessage) {
            val tag = affiliation?.toString() ?: log.tag
            if (persist) log.once(tag, level, entry) else log.log(tag, level, entry)
        } else if (entry != null) {
            val tag = affiliation?.toString() ?: log.tag
            if (persist) {
                log.once(tag, level, entry)
            } else {
                log.log(tag, level, entry)
            }
        }
    }

    /**
     * Reading filter here fills the action map, and the read throws if the scope has no actions or
     * if two methods share an action name. Passing handler makes onReceive run on its looper, and
     * from TIRAMISU on the receiver is registered as not exported.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun register(timeout: Long?, @AnyThread onTimeout: TimeoutCallback?): ActionReceiver {
        val f = filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, f, permission, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, f, permission, handler)
        }
        emit(log, 2, process.currentAffiliation()) {
            it.message("__d29ce617d3bf3c27c3690358eeb8c7c0a26d1dd900b40fd37e582b801220875e__%s", *arrayOf<Any?>(this))
        }
        // A timeout is scheduled only when there is a callback and exactly one action, and a null
        // timeout means 2500 ms. For example, register(null, cb) on a one-action scope calls cb
        // about 2.5 s later, unless a call to that action arrives first, because the handled call
        // releases the receiver and cancels the timeout.
        if (onTimeout != null && actions.size == 1) {
            val tick = System.currentTimeMillis()
            val key = actions.keys.first()
            val runnable = Scheduling.schedule(handler, timeout ?: 2500L, log, "to:$key", key) {
                Scheduling.traced(key, "to") {
                    emit(log, 5, process.affiliation) {
                        it.message(
                            "%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s__bbaf54d2c2b2e9831a1c90e223d81551__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s",
                            *arrayOf<Any?>(process, process.affiliation.label(), System.currentTimeMillis() - tick, key)
                        )
                    }
                    // release runs timeoutTask, which clears the field and removes this
                    // already-fired runnable, and unregisters the receiver before onTimeout is
                    // called.
                    release()
                    onTimeout.onTimeout(this@ActionReceiver)
                }
            }
            // Scheduling.schedule may return null, in which case no timeoutTask is kept and
            // toString shows no pending mark.
            if (runnable != null) {
                timeoutTask = Runnable {
                    cancelTimeout(runnable)
                }
            }
        }
        return this
    }

    /**
     * Registers with no timeout; dispatch calls it while the action map is still empty.
     */
    fun registerDefault(): ActionReceiver {
        return register(null, null)
    }

    /**
     * Built on first read, without synchronisation. Each resolved method goes through mapper and
     * is stored under its Dispatcher's name, but only actions with no target, or whose command is
     * UNBIND, are added to the IntentFilter; the rest stay in the map for dispatch and
     * handleMessage. A scope with no actions logs a persisted error listing the scanned methods
     * and their annotations, then throws.
     */
    val filter: IntentFilter by lazy(LazyThreadSafetyMode.NONE) {
        val cls = (this@ActionReceiver.scope).javaClass
        // falls back to the public methods when the class declares none
        var methods = cls.declaredMethods
        if (methods.isEmpty()) {
            methods = cls.methods
        }
        methods.forEach { method ->
            val pair = RemoteCallFacade.resolveAction(method, process, false)
            val action = pair.first
            val binding = pair.second
            action?.let {
                val result = mapper(it)
                val dispatcher = result.first
                // A non-null flag from the mapper wins; otherwise the binding is once only when
                // its annotation is a CallbackAnnotation with once set.
                val markedOnce = result.second ?: ((binding as? CallbackAnnotation)?.once == true)
                // put returns the binding already stored under the same name, so a second method
                // for one action name throws IllegalStateException.
                actions.put(
                    dispatcher.name, ActionBinding(
                        dispatcher, method, markedOnce, result.third
                    )
                )?.let {
                    throw IllegalStateException("duplication action: ${dispatcher.name}: $dispatcher ~= $it")
                }
            }
        }

        IntentFilter().also { f ->
            actions.values.forEach { binding ->
                binding.action.let { a ->
                    if (a.target == null || a.command === ServiceCommand.UNBIND) {
                        f.addAction(a.name)
                    }
                }
            }
            if (actions.isEmpty()) {
                emit(log, 6, process.currentAffiliation(), persist = true) { l ->
                    l.message(
                        "__c303d225cc3c8e09b968bf0f7445ded2ad5e5df62435b077a06179c7fb78e415__%s__514b3dfa2466d6745ab1760cadcc0cb3__%s__ad92185bf28b08129d0f35a0dcc011bf__%d__d26625994e4d946c5e23c758711fc360__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(this, cls.name, methods.size, methods.map { o ->
                            val annotation = o.annotations
                            if (annotation.isEmpty()) {
                                "$o"
                            } else {
                                "$o=${annotation.toList()}"
                            }
                        }, try {
                            listOf(PingMessage::class, CallbackAnnotation::class, MarkerAnnotation::class, ReplyAnnotation::class)
                        } catch (e: Throwable) {
                            null
                        })
                    )
                }
                throw IllegalStateException("missing actions: $this")
            }
        }
    }

    /**
     * Once bindings are removed from inside invoke, while dispatch, release and toString read the
     * map, and dispatch may be called from any thread.
     */
    private val actions = ConcurrentHashMap<String /* a.name */, ActionBinding>()

    /** The names of the actions taken, known once [filter] has been read. */
    val actionNames: Set<String>
        get() = actions.keys

    /**
     * Returns the Dispatcher unchanged, with no once override and no parameter types.
     */
    private object DefaultMapper : (Dispatcher) -> Triple<Dispatcher, Boolean?, Array<Class<*>>?> {
        override fun invoke(action: Dispatcher): Triple<Dispatcher, Boolean?, Array<Class<*>>?> {
            return Triple(action, null, null)
        }
    }

    /**
     * Read again on every access, so each emit sees the provider's current log.
     */
    val log: Log2?
        get() = logProvider?.log

    /**
     * Pairs one Dispatcher with the scope method that handles it; once true removes the binding
     * after its first handled call, and false keeps it for every call.
     */
    inner class ActionBinding(
        val action: Dispatcher, val method: Method, val once: Boolean /* sticky when false */, parameters: Array<Class<*>>?
    ) {
        /**
         * Types from the mapper, when given, replace the method's declared parameter types when
         * arguments are read; their count and order must still suit method.invoke.
         */
        private val parameterTypes: Array<Class<*>> = parameters ?: method.parameterTypes

        /**
         * CallbackResolver.prepare decides whether the call runs, and a null result, or a prepared
         * dispatcher with no sequence, ends the call with nothing logged or invoked. Otherwise the
         * prepared error, failures while converting arguments and exceptions from the method
         * itself all go to onError, and the finally block always runs afterInvoke and the once and
         * release bookkeeping.
         */
        operator fun invoke(args: Bundle, replyTo: Messenger? = null) {
            val prepared = CallbackResolver.instance.prepare(
                context, action, enforceProcess, args, replyTo
            )
            if (prepared != null) {
                val dispatcher = prepared.dispatcher
                val t = prepared.timestamp
                val process = prepared.process
                val ex = prepared.error
                dispatcher.sequence?.let { sequence ->
                    Scheduling.traced(dispatcher.describe(detailed = false), "r") {
                        try {
                            // Logged at level 5 when prepare reported an error, else at level 3.
                            emit(log, if (ex != null) 5 else 3, this@ActionReceiver.process.currentAffiliation()) { l ->
                                val state = if (dispatcher.resolve().first) "__4d0ee23d493f5d7eeca3b3b0b08c8d7f__"
                                else if (ex != null) "__90ba49d787c6b5c2901d8b0ffefb768b__"
                                else if (sequence < 0) if (once) "__118177853d96d43634a0dae69e660948__" else "__5d694dd42aa6af9b00e9a51febf90bd6__"
                                else if (once) "__0d3dcf106ee5ec2c7bc4f66b02dbfed329a2c4e3c2f9c467b96b39160728e05a__" else ""
                                l.message(
                                    ex,
                                    "%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s__7b5e05396efc10494a00848af06fbbfe__%d__6fcb2870c811cf1fdee65811051ca0d9__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__7a9c0beeed256ee9cec73d395aa07d15__%s",
                                    *arrayOf<Any?>(this@ActionReceiver.process, process, t, state, sequence, dispatcher.name)
                                )
                            }

                            // Rethrown so that the prepared error takes the same catch path as a
                            // failing method and reaches onError as an ExceptionState.
                            if (ex != null) {
                                throw ex
                            }

                            // Arguments are read by position. A method taking (Context, SomeEnum,
                            // String) receives the application context, then
                            // enumConstants[args.getInt("0.o")], then args.get("1"), because key
                            // numbering starts at 0 after any Context.
                            val params = parameterTypes
                            var length = params.size
                            val list = ArrayList<Any?>()
                            // a leading Context parameter is passed the receiver's application context
                            if (length > 0 && Context::class.java.isAssignableFrom(params[0])) {
                                list.add(this@ActionReceiver.context)
                                length--
                            }
                            val first = list.size
                            for (index in 0 until length) {
                                val key = index.toString()
                                val type = params[first + index]
                                list.add(
                                    when {
                                        Enum::class.java.isAssignableFrom(type) -> {
                                            // Enums travel as ordinals under "<index>.o". A
                                            // missing ordinal gives null, and an ordinal beyond
                                            // the constants throws, which lands in the catch.
                                            val ordinal = args.getInt("$key.o", -1)
                                            if (ordinal >= 0) type.enumConstants?.get(ordinal) else null
                                        }
                                        // onReceive and handleMessage set the Bundle's class
                                        // loader before this read, while dispatch passes the
                                        // intent's extras as they come.
                                        Parcelable::class.java.isAssignableFrom(type) -> args.getParcelable<Parcelable>(key)
                                        else -> args.get(key)
                                    }
                                )
                            }

                            // A type mismatch, or a null for a primitive parameter, makes
                            // Method.invoke throw IllegalArgumentException, which the catch
                            // handles like any other failure.
                            method.invoke(this@ActionReceiver.scope, *list.toTypedArray())
                        } catch (e: Throwable) {
                            // Reflection wraps the method's own exception in
                            // InvocationTargetException, so its cause is what gets logged and
                            // reported.
                            val error = if (e is InvocationTargetException) e.cause else e
                            emit(log, 6, this@ActionReceiver.process.currentAffiliation()) { l ->
                                l.message(
                                    error,
                                    "__601ab6ed6a921538755b7fdc8fba68431382c124224170dc140db06b69865ecc__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                                    *arrayOf<Any?>(this@ActionReceiver, action, error)
                                )
                            }

                            // An error that is already an ExceptionState passes through unchanged;
                            // anything else is wrapped together with the dispatcher and the
                            // method.
                            val ex2 = if (error is ExceptionState) error else ExceptionState("!receive", dispatcher, method, cause = error)
                            this@ActionReceiver.onError(this@ActionReceiver, ex2)
                            Unit
                        } finally {
                            // Runs for every prepared call that has a sequence, whether or not the
                            // method succeeded.
                            CallbackResolver.instance.afterInvoke(this@ActionReceiver.process, dispatcher, this@ActionReceiver.log)

                            if (once) {
                                actions.remove(action.name)
                            }
                            // Any handled call releases the receiver while a timeout is pending,
                            // and a once call releases it after removing the last binding; a call
                            // to a sticky binding with no pending timeout leaves it registered.
                            if (timeoutTask != null || once && actions.isEmpty()) {
                                release()
                            }
                        }
                    }
                }
            }
        }

        override fun toString(): String {
            return toString(false)
        }

        /**
         * identity adds ObjectFormatter's formatting of this binding, and ":1" marks a once
         * binding.
         */
        fun toString(identity: Boolean): String {
            return "$action=${method.name}${if (once) ":1" else ""}".let {
                if (identity) {
                    ObjectFormatter.format(this, it)
                } else {
                    it
                }
            }
        }
    }

    /**
     * Returns true as soon as a matching binding is posted to handler, before the method has run.
     * Returns false for a null intent, action or extras, and for an unknown or non-matching
     * action.
     */
    @AnyThread
    @JvmOverloads
    fun dispatch(intent: Intent?, sequence: Int? = null): Boolean {
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                val args = intent.extras ?: return false
                // A given sequence overwrites the one carried in the extras under "_" plus the
                // sequence key; the earlier value, logged for comparison, reads as Int.MIN_VALUE
                // when it is absent.
                if (sequence != null) {
                    val old = args.getInt("_" + RemoteCallFacade.sequenceKey(), Int.MIN_VALUE)
                    emit(log, 2, process.currentAffiliation()) {
                        it.message(
                            "__d2b1190edf84af9bc95801d8efa3076ded76a3cbd29f418dbf24f1b69c573760__%d__0e0aa9e40ed2ab5eccb2e6dd64298425__%d__8aa66d15da883ea3d1cdb08189e64d68__%s",
                            *arrayOf<Any?>(sequence, old, this@ActionReceiver)
                        )
                    }
                    args.putInt("_" + RemoteCallFacade.sequenceKey(), sequence)
                }

                // An empty map means filter was never read, so this registers the receiver without
                // a timeout before the action is looked up.
                if (actions.isEmpty()) {
                    registerDefault()
                }

                // Unlike onReceive and handleMessage, dispatch also requires Dispatcher.matches to
                // accept the action string.
                actions[action]?.takeIf { it.action.matches(action) }?.let { binding ->
                    Scheduling.execute(handler) {
                        binding(args)
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Messages reach here through a TunnelHandler's callback. The action name is read from the
     * data under "_" plus the action key, and the reply Messenger is passed on to prepare. The
     * result is false even after a binding ran, so the Handler's own handleMessage still sees the
     * message.
     */
    override fun handleMessage(msg: Message): Boolean {
        val args = msg.data
            ?: return false

        // Lets Parcelables whose classes come from this code's class loader be unparcelled from
        // the Bundle.
        args.classLoader = CallbackResolver::class.java.classLoader
        val action = args.getString("_" + RemoteCallFacade.actionKey())
            ?: return false

        actions[action]?.let {
            it(args, msg.replyTo)
        }

        return false
    }

    /**
     * Runs any pending timeoutTask first, which cancels the scheduled timeout, then unregisters. A
     * failure, such as unregistering twice, is swallowed, and it is logged at level 5 only while
     * actions remain.
     */
    fun release() {
        try {
            emit(log, 2, process.affiliation) {
                it.message("__b1ab8e84e53e5db04bb2037000d3da37e2f1cfff5317e4427d3f6e0227793b4c__%s", *arrayOf<Any?>(this))
            }
            timeoutTask?.run()
            context.unregisterReceiver(this)
        } catch (e: Throwable) {
            val l = log
            val affiliation = process.affiliation
            if (actions.isNotEmpty()) {
                emit(l, 5, affiliation) {
                    it.message(
                        e,
                        "__3a42b68da983a565179a68e45b5427a544deab58d48110f6a28b6343e2ceb8c9__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        *arrayOf<Any?>(this, e)
                    )
                }
            }
        }
    }

    // resolves the log and the affiliation without writing anything
    fun finalize() {
        log
        process.affiliation
    }

    /**
     * Runs on the looper of the handler given at registration. The action is looked up by name
     * only, and the binding gets no reply Messenger.
     */
    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let { action ->
            intent.extras?.let { extra ->
                extra.classLoader = CallbackResolver::class.java.classLoader
                actions[action]?.let {
                    it(extra)
                }
            }
        }
    }

    /**
     * Rethrowing when the fallback is this receiver keeps onError from calling itself without end.
     */
    override fun onError(scope: Any, ae: ExceptionState) {
        val target = fallback
        if (target === this@ActionReceiver) {
            throw ae
        }
        target.onError(scope, ae)
    }

    override fun toString(): String {
        return toString(true)
    }

    /**
     * Lists the process and the current action names, with "!" appended while a timeout is
     * pending; identity adds ObjectFormatter's formatting of the receiver.
     */
    open fun toString(identity: Boolean): String {
        return "$process: ${actions.keys}".let {
            if (timeoutTask != null) {
                "$it!"
            } else {
                it
            }
        }.let {
            if (identity) ObjectFormatter.format(this, it) else it
        }
    }

    /**
     * When forTunnel is true the receiver is the Handler's callback, so its messages go to
     * handleMessage first.
     */
    inner class TunnelHandler(looper: Looper, forTunnel: Boolean) : Handler(looper, if (forTunnel) {
        this@ActionReceiver
    } else null) {

        // Takes the looper from any Handler or Looper that Scheduling can read, defaulting to the
        // main looper, and always makes a tunnel.
        constructor(handlerOrLopper: Any) : this(Scheduling.looperOf(handlerOrLopper) ?: Looper.getMainLooper(), true /* forced */)

        // Lets resolveHandler tell whether a Handler is already a tunnel before wrapping it.
        val isTunnel: Boolean = forTunnel

        // "!" marks a handler that Scheduling reports as marked, and "<->" marks a tunnel.
        override fun toString(): String {
            return "Handler[${if (Scheduling.isMarked(this)) "!" else ""}${if (isTunnel) "<->" else ""}${this@ActionReceiver}]"
        }
    }
}

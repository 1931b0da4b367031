package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Request
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.GlobalLog
import io.renbeza.client.meta.request.TransactionRequestManager
import io.renbeza.client.meta.util.ClockSkew
import io.renbeza.client.meta.util.Options
import io.renbeza.client.meta.logging2.Log2
import android.content.Context

import io.renbeza.client.requestHandler
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.transaction.TransactionAction


/**
 * The client behind the public [Client]: its options, log and the three managers, each recording
 * its requests in its own store.
 */
class Client2 internal constructor(val options: ClientOptions) : Client {

    override val clientOptions: ClientOptions get() = options

    override val log: DelegatingLogger = DelegatingLogger(GlobalLog.log.withLevel(options.logOptions?.logLevel).withTag("renbeza"))

    /** When this client was created. */
    val startedAt: Long = System.currentTimeMillis()

    /** The time skew to the Renbeza app, once measured. */
    @Volatile
    var timeSkew: ClockSkew? = null

    override val clientManager: ClientManagerImpl by lazy { ClientManagerImpl(RecordStore(this, "client")) }

    override val configManager: ConfigRequestManager by lazy { ConfigRequestManager(RecordStore(this, "config", ConfigAction::class.java)) }

    override val transactionManager: TransactionRequestManager by lazy { TransactionRequestManager(RecordStore(this, "transaction", TransactionAction::class.java)) }

    /** The link to the Renbeza app the client manager chooses among the installed ones. */
    val link: RemoteLink = RemoteLink(this) { clientManager.targets.resolve().firstOrNull() }

    init {
        CapabilitiesHolder.transport = link
        RequestQueue.sender = link
    }

    fun clockSkew(): ClockSkew? = timeSkew

    /** What the platform helpers act with: the application and the log of this client. */
    fun components(): Options = object : Options {
        override fun context(): Context = options.application
        override val log: Log2 get() = this@Client2.log
    }

    /** The handler callbacks run on when neither the action nor the options give one. */
    val defaultHandler: android.os.Handler by lazy { HandlerFactory.create(io.renbeza.client.DEFAULT_THREAD_NAME, null as android.os.Handler?, options.threadNaming, true) }

    /** The log of request stats and of the diagnosis of requests. */
    fun requestLog(): DelegatingLogger = log

    fun diagnosticLog(): DelegatingLogger = log

    fun internalLog(): DelegatingLogger = log

    /**
     * The callback of [type] for [target]: the action of the request (or [target] itself) when it
     * implements it, else the request handler of the options when that does.
     */
    fun <H> handlerOf(target: Any?, type: Class<H>): H? {
        val action = (target as? Request)?.action ?: target
        return when {
            type.isInstance(action) -> type.cast(action)
            else -> options.requestHandler(action ?: this)?.let { if (type.isInstance(it)) type.cast(it) else null }
        }
    }

    fun <H> findHandler(target: Any?, type: Class<H>): H? = handlerOf(target, type)

    fun <H> getHandler(target: Any?, type: Class<H>): H? = handlerOf(target, type)

    fun <H> handler(target: Action<*>?, type: Class<H>): H? = handlerOf(target, type)

    override fun toString(): String = "Client[$options]"
}

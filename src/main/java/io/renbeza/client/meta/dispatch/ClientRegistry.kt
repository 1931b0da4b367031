package io.renbeza.client.meta.dispatch

import android.content.Context
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.RenbezaOnTargetApps
import io.renbeza.client.RenbezaOnTargetsCallback
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.clientHandler

/**
 * Holds the one current client: creating a client replaces the current one, which is then
 * disposed.
 */
object ClientRegistry {

    @Volatile
    private var current: Client2? = null

    /** The current client, or null. */
    val currentClient: Client2? get() = current

    @JvmStatic
    fun findClient(): Client2? = current

    @JvmStatic
    fun current(): Client2? = current

    /** The current client; [orDisposed] makes no difference, as a disposed client is never current. */
    @JvmStatic
    fun current(orDisposed: Boolean): Client2? = current

    @JvmStatic
    fun requireCurrentClient(): Client2 = current ?: throw IllegalStateException("!client")

    /** The current client, or a new one from [options]. */
    @JvmStatic
    @Synchronized
    fun getOrCreate(options: () -> ClientOptions): Client2 = current ?: create(options())

    @JvmStatic
    fun getOrCreate(options: ClientOptions): Client2 = getOrCreate { options }

    /** A new current client from [options]; the previous one is disposed. */
    @JvmStatic
    @Synchronized
    fun create(options: ClientOptions): Client2 {
        current?.let { it.clientManager.dispose() }
        return register { options }
    }

    /** Makes a client from [options] the current one, without disposing the previous. */
    @JvmStatic
    @Synchronized
    fun register(options: () -> ClientOptions): Client2 = Client2(options()).also { current = it }

    /**
     * Forgets [client] when current and returns its requests still pending, which are disposed;
     * its client handler hears of it.
     */
    @JvmStatic
    @Synchronized
    fun dispose(client: Client2, closeables: Int): List<Request> {
        val pending = ArrayList<Request>()
        client.configManager.disposeRequests(pending)
        client.transactionManager.disposeRequests(pending)
        client.link.disconnect(io.renbeza.client.Entity.POS.name, "dispose")
        if (CapabilitiesHolder.transport === client.link) CapabilitiesHolder.transport = null
        if (RequestQueue.sender === client.link) RequestQueue.sender = null
        if (current === client) {
            current = null
            CapabilitiesHolder.reset()
        }
        client.options.clientHandler()?.onDispose(client, pending)
        return pending
    }

    /**
     * Finds the installed target apps, lets [onTargets] choose the options for them, and hands the
     * client created from those to [callback]; no options fail the call.
     */
    @JvmStatic
    fun discover(context: Context, targetApps: Collection<RenbezaTargetApp>?, label: String?, onTargets: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        val apps = try {
            TargetProvider(context, RenbezaTarget.ANY, targetApps, label).resolve()
        } catch (e: Throwable) {
            return callback(null, ClientFailure.fromReason(e))
        }
        onTargets.onTargets(context, apps, object : RenbezaOnTargetsCallback {
            override fun invoke(options: ClientOptions?) {
                if (options == null) callback(null, ClientFailure(code = 110, detailedCode = 10, origin = Tier.LOCAL, message = "no client options for $apps"))
                else callback(create(options), null)
            }
        })
    }
}

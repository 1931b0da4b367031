/*
 * Declares what a client connection manager must provide: lifecycle and status properties, connect
 * and disconnect, disposal and target lookup. Every connect overload ends in the abstract
 * connect(reason, callback). The overloads only add a reason string or adapt the callback shape,
 * so an implementer writes just that one method.
 */
package io.renbeza.client

import android.app.Activity
import android.os.Build
import androidx.annotation.AnyThread
import androidx.annotation.RequiresApi
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.LogProvider
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

interface ClientManager : Requests, LogProvider {

    /*
     *
     * Lifecycle
     *
     * */

    val descriptor: Descriptor

    val client: Client

    override val log: DelegatingLogger

    val dispatchingCallback: Int?

    val minSdkVersion: String

    override val processing: Boolean

    val mustRemainInBackground: Boolean

    val disposed: Boolean

    /*
     *
     * Connection
     *
     * */

    /**
     * Initiates a connect and applies `callback` once done.
     * If `callback` is `null` then only the connect is initiated.
     */
    fun connect(@HandledThread callback: CallerCallback<Capabilities?>? = null)  = connect(null, callback)

    /**
     * Implementations must accept calls from any thread. The reason may be null, because the
     * callback-only overload passes null.
     */
    @AnyThread
    fun connect(reason: String?, @HandledThread callback: CallerCallback<Capabilities?>? = null)

    @AnyThread
    @Deprecated(message = "use connection handler in preference")
    fun connect(@HandledThread callback: (Failure?) -> Unit) {
        // Tags the call with a fixed reason and drops the capabilities, so the caller sees only
        // the failure, which is null on success.
        connect("deprecated connect") { _, failure ->
            callback.invoke(failure)
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @AnyThread
    @Deprecated(message = "use connection handler in preference")
    fun connect(@HandledThread callback: Consumer<Failure?>) {
        // Adapts the Java Consumer to the lambda overload above. java.util.function.Consumer
        // exists only from API 24, which is why this overload carries the RequiresApi guard.
        connect { failure: Failure? ->
            callback.accept(failure)
        }
    }

    /**
     * Unlike connect, the reason here is required and non-null.
     */
    @AnyThread
    fun disconnect(reason: String)

    /**
     * Disposes this manager and returns the encountered in-flight requests.
     */
    fun dispose(): List<Request>

    val connected: Boolean

    val configured: Boolean?

    val capabilities: Capabilities?

    val authenticated: Boolean?

    val quarantinedUntil: Long?

    val resumed: Boolean

    val resumedActivity: Activity?

    fun timeSkew(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    fun sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    @AnyThread
    fun targets(@HandledThread callback: CallerCallback<Set<RenbezaTargetApp>?>)

    @DelicateRenbezaApi
    fun withOptions(options: ClientOptions): Client
}

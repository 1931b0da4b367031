package io.renbeza.client

import io.renbeza.client.meta.HandledThread
import kotlin.jvm.JvmStatic

/**
 * Handler for connection events of a [Client].
 */
public interface ClientHandler {

    /**
     * Handlers built by Factory.of do not override this, so for them it stays a no-op.
     */
    @Deprecated("")
    @HandledThread
    public fun onConnected(client: Client, capabilities: Capabilities?, failure: Failure?) {
        // void
    }

    @HandledThread
    public fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) {
        // void
    }

    /**
     * Called back when capabilities were retrieved from the service.
     */
    @HandledThread
    public fun onCapabilities(client: Client, capabilities: Capabilities) {
        // void by default
    }

    /**
     * Called when the [Client] is disposed.
     *
     * @param client
     *      The disposed [Client].
     * @param pending
     *      The pending [Request]s.
     */
    @HandledThread
    public fun onDispose(client: Client, pending: List<Request>) {
        // void
    }

    public companion object Factory {

        /**
         * Only onConnect is required. When onCapabilities is null, capability callbacks are
         * ignored; JvmOverloads gives Java an overload without it.
         */
        @JvmStatic
        @JvmOverloads
        public fun of(@HandledThread onConnect: (Client, Capabilities?, Failure?)-> Unit, @HandledThread onCapabilities: ((Client, Capabilities)-> Unit)? = null): ClientHandler =
            object : ClientHandler {
                override fun onCapabilities(client: Client, capabilities: Capabilities) {
                    onCapabilities?.invoke(client,capabilities)
                }
                override fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) {
                    onConnect.invoke(client, capabilities, failure)
                }
                // The identity hash tells separate handler instances apart, since they are
                // anonymous objects.
                override fun toString(): String =
                    "ClientHandler[${System.identityHashCode(this)}]"
            }

    }

}

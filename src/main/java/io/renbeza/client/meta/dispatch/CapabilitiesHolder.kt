package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure

/**
 * Holds the capabilities of the connection to the Renbeza app. Connecting asks the [Transport]
 * for them; what it returns is merged into the current capabilities, which every request reads.
 */
class CapabilitiesHolder private constructor(private val client: Client2) {

    /**
     * The link to the Renbeza app that fetches capabilities. [connect] answers with the received
     * capabilities or a failure, or both null when neither has arrived yet.
     */
    interface Transport {
        val connected: Boolean
        fun connect(client: Client2, reason: String, callback: (Capabilities2?, Failure?) -> Unit)
        fun disconnect(caller: String, reason: String)
    }

    /**
     * Fetches the capabilities through the transport and merges them into the current ones; the
     * [callback] then gets the current capabilities or the failure. Without a transport, both are
     * null, as when nothing arrived yet.
     */
    fun connect(reason: String, callback: (Capabilities2?, Failure?) -> Unit) {
        val link = transport ?: return callback(null, null)
        link.connect(client, reason) { received, failure ->
            if (received != null) update(received)
            callback(if (received != null) current else null, failure)
        }
    }

    companion object {

        @Volatile
        private var current: Capabilities2? = null

        /** The link to the Renbeza app, set by the transport. */
        @Volatile
        @JvmStatic
        var transport: Transport? = null

        @JvmStatic
        fun create(client: Client2): CapabilitiesHolder = CapabilitiesHolder(client)

        /** The current capabilities, or null before the first connect. */
        @JvmStatic
        fun current(): Capabilities2? = current

        /** The capabilities requests fall back to; the current ones. */
        @JvmStatic
        fun defaults(): Capabilities2? = current

        @JvmStatic
        fun isConnected(): Boolean = transport?.connected == true && current != null

        /** Merges [received] into the current capabilities and returns the result. */
        @JvmStatic
        @Synchronized
        fun update(received: Capabilities2): Capabilities2 = (current + received)!!.also { current = it }

        /** Disconnects on behalf of [caller]; the current capabilities are kept but no longer fresh. */
        @JvmStatic
        fun disconnect(caller: String, reason: String) {
            transport?.disconnect(caller, reason)
            current?.isFresh = false
        }

        /** Forgets the capabilities, as when the client is disposed. */
        @JvmStatic
        fun reset() {
            current = null
        }
    }
}

/*
 * Keeps the PartnerClient's service messenger and bound flag in step with the Android binding
 * callbacks, connecting and disconnecting.
 */
package com.calderex.vt.sdk.partner.client

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import app.messaging.debug

/**
 * PartnerClientConnection
 *
 *
 * Tracks the binding to the partner service for a [PartnerClient].
 */
class PartnerClientConnection(private val client: PartnerClient) :
    ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        debug("Service connected: $name")
        client.serviceMessenger = Messenger(service)
        // The messenger is set before isBound becomes true, and on disconnect isBound is cleared
        // before the messenger is dropped.
        client.isBound.set(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        debug("Service disconnected: $name")
        client.isBound.set(false)
        client.serviceMessenger = null
    }
}

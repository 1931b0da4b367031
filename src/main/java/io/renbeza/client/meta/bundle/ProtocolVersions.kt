package io.renbeza.client.meta.bundle

import io.renbeza.client.meta.keys.ResponseData
import io.renbeza.client.meta.protocol.Protocol

/** The protocol versions of the Renbeza app from which it offers a feature. */
object ProtocolVersions {

    /** The version from which the app reports whether it is configured. */
    fun configurationVersion(): Int = 2

    /** The protocol from which the app tells whether a configuration is available. */
    fun availabilityCheck(): Protocol = Protocol(2, ResponseData.FORMAT)

}

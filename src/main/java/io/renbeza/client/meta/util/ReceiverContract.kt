package io.renbeza.client.meta.util

/** A receiver of remote calls, serving the [process] of a module. */
interface ReceiverContract {

    val process: ProcessId

}

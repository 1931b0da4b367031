package io.renbeza.client.meta.dispatch2

/** Called when no call reached [receiver] in time; the receiver is already released. */
fun interface TimeoutCallback {

    fun onTimeout(receiver: ActionReceiver)

}

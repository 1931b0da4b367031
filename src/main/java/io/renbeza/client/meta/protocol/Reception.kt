package io.renbeza.client.meta.protocol

/**
 * Receives the reply to a message on [Dispatcher], or the error (a [TimeoutError] or
 * [CloseReason]) that ended the wait for it.
 */
fun interface Reception {

    operator fun invoke(dispatcher: Dispatcher, message: Envelope?, error: Throwable?)

}

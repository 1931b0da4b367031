package io.renbeza.client.meta.logging2

/** A message to log, with its arguments and optional throwable. */
interface LogMessage {

    /**
     * Entries may be null; the throwable is kept apart from the arguments.
     */
    val args: Array<Any?>

    val message: String

    val throwable: Throwable?
}

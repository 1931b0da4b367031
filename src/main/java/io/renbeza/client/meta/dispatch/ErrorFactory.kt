package io.renbeza.client.meta.dispatch

import io.renbeza.client.Client
import io.renbeza.client.FailureException

/**
 * Turns throwables into [FailureException]s, and describes them for the log.
 */
object ErrorFactory {

    /** [throwable] itself when it is a failure exception, else one for its failure. */
    @JvmStatic
    fun of(throwable: Throwable): FailureException =
        throwable as? FailureException ?: ClientFailure.fromReason(throwable).asFailureException()

    /** Same as [of], for errors raised by the SDK itself. */
    @JvmStatic
    fun wrapError(error: Throwable): FailureException = of(error)

    /** Attaches the options of [client], when known, to [error] for diagnosis. */
    @JvmStatic
    fun <T : Throwable> bind(error: T, client: Client?): T {
        if (client != null) error.addSuppressed(IllegalStateException("client: ${client.clientOptions}"))
        return error
    }

    /** The class and message of [error], for example "IllegalStateException: !callback". */
    @JvmStatic
    fun describe(error: Throwable): String = "${error.javaClass.simpleName}: ${error.message}"
}

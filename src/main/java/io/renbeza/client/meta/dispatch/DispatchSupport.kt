package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.DEFAULT_THREAD_NAME
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.config.LoginRenbeza

/** A request as the dispatch code hands it to callbacks. */
typealias ActionRequest = ManagedRequest

/** The checks of handler threads. */
typealias Handlers = CallbackRegistry

/** The class and message of [error], see [ErrorFactory.describe]. */
internal fun describeError(error: Throwable): String = ErrorFactory.describe(error)

internal fun shortDescription(error: Throwable): String = ErrorFactory.describe(error)

internal fun errorIdOf(error: Throwable): String = ErrorFactory.describe(error)

/** Attaches the options of [client] to this error, see [ErrorFactory.bind]. */
internal fun <T : Throwable> T.withClient(client: Client?): T = ErrorFactory.bind(this, client)

@JvmName("bindClient")
internal fun <T : Throwable> withClient(error: T, client: Client?): T = ErrorFactory.bind(error, client)

internal fun currentClient(): Client2? = ClientRegistry.findClient()

/** The exception of [failure], to be thrown. */
internal fun failureException(failure: ClientFailure): FailureException = failure.asFailureException()


/** [reason] as a throwable: itself, or the exception of the failure it is. */
internal fun asThrowable(reason: Any?): Throwable? = reason as? Throwable ?: (reason as? Failure)?.asFailureException()

/** [reason] as a client failure, or null without one. */
internal fun toClientFailure(reason: Any?, withCause: Boolean): ClientFailure? =
    reason?.let { (it as? FailureException)?.failure as? ClientFailure ?: if (withCause || it !is Failure) ClientFailure.fromReason(it) else null }

/** [handler] as a named handler of callbacks; without one, the default handler of the client. */
internal fun namedHandler(handler: Handler?, threadNaming: Boolean): Handler = when (handler) {
    is ExecThread -> handler
    null -> ClientRegistry.requireCurrentClient().defaultHandler
    else -> HandlerFactory.create(DEFAULT_THREAD_NAME, handler, threadNaming, false)
}

/** Selects the records of requests that are not final. */
object PendingFilter : (ActionRecord<*>, Int, Int) -> Int {
    override fun invoke(record: ActionRecord<*>, index: Int, size: Int): Int = if (record.state.final) 0 else 1
}

/** Selects the records of login requests. */
object LoginFilter : (ActionRecord<*>, Int, Int) -> Int {
    override fun invoke(record: ActionRecord<*>, index: Int, size: Int): Int = if (record.request.action is LoginRenbeza) 1 else 0
}

/** Selects the records of [request]. */
class FailureMatcher(private val request: ManagedRequest) : (ActionRecord<*>, Int, Int) -> Int {
    override fun invoke(record: ActionRecord<*>, index: Int, size: Int): Int = if (record.request === request) 1 else 0
}

/**
 * What a dispatcher of transactions adds: whether a processed request may still be cancelled, and
 * the response codes with which the Renbeza app answers a request it did not carry out.
 */
interface RequestSupport {

    /** Whether the transaction of [processed] may still be cancelled at [time]. */
    fun isCancellable(processed: ProcessedRequest, time: Long): Boolean

    /** The response code of a parameter value the Renbeza app rejected. */
    fun parameterRejectedCode(): Int = 2

    /** The response code of an action the Renbeza app does not support. */
    fun notSupportedCode(): Int = 3

    /** The response code of a transaction declined offline. */
    fun offlineDeclineCode(): Int = 4
}

/** Whether [request] was given a value for a parameter of [behaviour], see ActionDescriptor.ActionParameter. */
fun hasBehaviour(request: ManagedRequest, behaviour: Any): Boolean = request.actionInfo.parameters().any {
    it != null && it.behaviour == behaviour && (request.info.arguments[it.index - 1] as? ParameterValue<*>)?.value != null
}

@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.os.Handler
import android.os.Looper

import androidx.annotation.AnyThread
import androidx.annotation.CheckResult

import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.Action.Caller.Process.BLOCKING_UNTIL_REQUEST
import io.renbeza.client.Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS
import io.renbeza.client.Action.Caller.Process.NON_BLOCKING_WITH_PROCESS
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.ExecutorHandler
import io.renbeza.client.meta.dispatch.HandlerFactory
import io.renbeza.client.transaction.CardTransactionActionOnCardData

import java.util.concurrent.Executor

/** Creates a new handler using this executor (optionally configuring the given [name]). */
@DelicateRenbezaApi
@JvmOverloads
fun Executor.newHandler(
    name: String = "renbeza-thread",
    close: Boolean = true,
    threadNaming: Boolean = true,
): Handler =
    ExecutorHandler(name, this, threadNaming, close)

/** Creates a new handler from this handler (optionally configuring the given [name]). */
@DelicateRenbezaApi
@JvmOverloads
fun Handler?.newHandler(
    name: String = "renbeza-thread",
    close: Boolean = true,
    threadNaming: Boolean = true,
): Handler =
    HandlerFactory.create(name, this, threadNaming, close)

/** Creates a new handler from this looper (optionally configuring the given [name]). */
@DelicateRenbezaApi
@JvmOverloads
fun Looper?.newHandler(
    name: String = "renbeza-thread",
    close: Boolean = true,
    threadNaming: Boolean = true,
): Handler =
    HandlerFactory.create(name, this, threadNaming, close)

/**
 * Creates a new handler (optionally configuring the given [name], thread naming and given
 * [priority] level).
 */
@JvmOverloads
fun newHandler(
    name: String = "renbeza-thread",
    threadNaming: Boolean = true,
    priority: Int = Thread.NORM_PRIORITY,
): Handler =
    HandlerFactory.create(name, threadNaming, priority)

/** Closes this handler. */
fun Handler?.close(): Boolean? =
    HandlerFactory.close(this)

/** Whether this handler is alive. */
val Handler?.alive: Boolean get() = HandlerFactory.isAlive(this)

/** The execution tier of this action. */
val Action<*>.tier: Tier get() =
    when (this) {
        is MustRemainInBackground,
        is LaunchRenbeza ->
            Tier.REMOTE
        else ->
            Tier.LOCAL
    }

/**
 * Whether this caller process indicates the caller will block until the request is being
 * processed.
 */
fun Process?.blocking(): Boolean =
    this == BLOCKING_UNTIL_REQUEST ||
    this == BLOCKING_UNTIL_REQUEST_WITH_PROCESS

/** Whether this caller process indicates that the request is processed; also when no process is given. */
fun Process?.process(): Boolean =
    this == NON_BLOCKING_WITH_PROCESS ||
    this == BLOCKING_UNTIL_REQUEST_WITH_PROCESS ||
    this === null

/** Transforms this caller callback to apply the given [transform] on non-null response values. */
@AnyThread @CheckResult
inline fun <T, R> CallerCallback<T>.forCallerCallback(
    @HandledThread crossinline transform: (R) -> T
): CallerCallback<R> = CallerCallback { r, f ->
    this(r?.let { transform(r) }, f)
}

/**
 * Invokes [RequestHandlerOnAbort.onAbort] on this if implemented, else on the request handler of
 * the client options.
 */
@InternalRenbezaApi
inline fun CallerCallback<*>.onAbort(
    request: Request,
    aborted: RequestHandlerOnAbort.Aborted,
    failure: Failure?,
    awaitedResponse: Action.Callback<*>?,
) {
    (this as? RequestHandlerOnAbort ?: request.manager.client.clientOptions.requestHandler)?.onAbort(
        request,
        aborted,
        failure,
        awaitedResponse
    )
}

/**
 * Invokes [CardTransactionActionOnCardData.onCardData] on this if implemented, else on the request
 * handler of the client options if it implements it.
 */
@InternalRenbezaApi
inline fun CallerCallback<*>.onCardData(
    request: Request,
    type: TransactionType,
    cardData: CardData,
) {
    (this as? CardTransactionActionOnCardData
    ?: request.manager.client.clientOptions.requestHandler as? CardTransactionActionOnCardData)
    ?.onCardData(
        request,
        type,
        cardData
    )
}

/**
 * Invokes [RequestHandlerOnRequest.onRequest] on this if implemented, else on the request handler
 * of the client options.
 */
@InternalRenbezaApi
inline fun CallerCallback<*>.onRequest(
    request: Request,
) {
    (this as? RequestHandlerOnRequest ?: request.manager.client.clientOptions.requestHandler)?.onRequest(request)
}

/** Convenience shortcut for [Await.requestFor] for requests against this manager. */
@AnyThread
@JvmOverloads
fun <A : Action<*>> Manager<A>.requestFor(
    action: A,
    requestCode: Long? = null,
    @HandledThread callback: CallerCallback<Request>,
): Boolean =
    Await.requestFor(this, action, requestCode, callback)

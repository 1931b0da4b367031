package io.renbeza.client.meta.request

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.meta.dispatch.ActionHolder
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager

// The launchers the transaction Callers use, all forwarding to [Await]: a blocking process returns
// the created request; [options] are applied to the transaction request options.

/** Launches [action], an [ActionHolder] that is also the transaction action. */
@JvmOverloads
fun TransactionManager.await(
    requestCode: Long?,
    process: Action.Caller.Process?,
    action: ActionHolder<*>,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Request? = Await.of(this).launch(action, requestCode, process, options)

/** Same as [await], for an action with result [R]. */
fun <R> TransactionManager.create(requestCode: Long?, process: Action.Caller.Process?, action: ActionHolder<R>): Request? =
    await(requestCode, process, action)

/** Submits [action] without waiting for its request. */
@JvmOverloads
fun TransactionManager.awaitTransaction(
    requestCode: Long?,
    action: TransactionAction<*>,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Boolean = Await.of(this).await(action, requestCode, options)

/** Submits the transaction queries, as [awaitTransaction]. */
object ModelMessageCompanion {

    @JvmStatic
    @JvmOverloads
    fun call(
        manager: TransactionManager,
        requestCode: Long?,
        action: TransactionAction<*>,
        options: RequestHandlerOnTransactionRequestOptions? = null
    ): Boolean = manager.awaitTransaction(requestCode, action, options)

}

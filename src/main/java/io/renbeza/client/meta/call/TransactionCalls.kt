package io.renbeza.client.meta.call

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.meta.dispatch.ActionHolder
import io.renbeza.client.meta.request.await
import io.renbeza.client.meta.request.awaitTransaction
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager

/** Launches [action] as [TransactionManager.await] does. */
@JvmOverloads
fun TransactionManager.dispatch(
    requestCode: Long?,
    process: Action.Caller.Process?,
    action: ActionHolder<*>,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Request? = await(requestCode, process, action, options)

/** Submits [action] as [TransactionManager.awaitTransaction] does. */
@JvmOverloads
fun TransactionManager.enqueue(
    requestCode: Long?,
    action: TransactionAction<*>,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Boolean = awaitTransaction(requestCode, action, options)

/*
 * Reports a get-transactions outcome with tag 2 through the report function, then posts task to
 * postHandler on both success and failure, so the next step runs on postHandler's thread whatever
 * the result.
 */
package io.renbeza.client.samples

import android.os.Handler
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransactions

private class TransactionsCallback(
    private val report: (Int, String, Any?, String, Handler?) -> Unit,
    private val handler: Handler,
    private val postHandler: Handler,
    private val task: Runnable
) : GetTransactions {

    override fun onSuccess(request: Request, result: List<Transaction>) {
        report(2, "requestFor", handler, "onSuccess", handler)
        // Posting comes after reporting, so the report always precedes the queued task.
        postHandler.post(task)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        report(2, "requestFor", handler, "onFailure", handler)
        postHandler.post(task)
    }
}

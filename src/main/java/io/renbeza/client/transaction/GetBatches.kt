/*
 * Fetches the list of batches through the transaction manager's queue. Caller.call builds an
 * anonymous PagedRequest<Batch> that also implements GetBatches, hands it to manager.enqueue and
 * returns enqueue's Boolean. The caller's callback goes into the PagedRequest constructor. No
 * onSuccess is overridden here, and onFailure only defers to the base, so results and failures
 * reach the callback through PagedRequest.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.call.enqueue
import io.renbeza.client.meta.dispatch.PagedRequest
import io.renbeza.client.meta.dispatch.describe

/**
 * Returns the batches.
 *
 * @param requestCode the request code, or `null`.
 * @param callback the callback receiving the batches, or the failure.
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetBatches : TransactionAction<List<Batch>> {

    companion object Caller : Action.Caller {

        /** @see GetBatches */
        @AnyThread
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        @JvmStatic
        fun call(manager: TransactionManager, @HandledThread callback: CallerCallback<List<Batch>>): Boolean {
            // Without a request code, the request is enqueued with null.
            return call(manager, null, callback)
        }

        /** @see GetBatches */
        @AnyThread
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        @JvmStatic
        fun call(manager: TransactionManager, requestCode: Long?, @HandledThread callback: CallerCallback<List<Batch>>): Boolean {
            // The single request object carries both the paging logic and the GetBatches action
            // type.
            return manager.enqueue(requestCode, object : PagedRequest<Batch>(callback), GetBatches {

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // All failure handling is left to PagedRequest.
                    super<PagedRequest>.onFailure(manager, request, failure)
                }

                override fun onRequest(request: Request) {
                    // The base handling runs first, and then the caller is told of the request.
                    super<PagedRequest>.onRequest(request)
                    callback.onRequest(request)
                }

                override fun toString(): String {
                    // The description names the entry point and the request code, which may be
                    // null.
                    return this.describe("GetBatches.call", requestCode)
                }

            })
        }

    }

}

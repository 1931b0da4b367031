/*
 * Implements GetTransactions on top of PagedRequest, which is built with the callback and
 * TRANSACTION_LIMIT and handles failures. This class adds forwarding of the request to the
 * callback and a readable description of the call.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.PagedRequest

internal class GetTransactionsHandler(override val entity: Entity?, override val origin: Tier?, override val batchNumber: String?, private val callback: CallerCallback<List<Transaction>>, private val requestCode: Long?) : PagedRequest<Transaction>(callback, GetTransactions.TRANSACTION_LIMIT), GetTransactions {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // The qualified super names PagedRequest as the supertype whose onFailure runs.
        super<PagedRequest>.onFailure(manager, request, failure)
    }

    override fun onRequest(request: Request) {
        // The paging base class sees the request before the caller's callback does.
        super.onRequest(request)
        callback.onRequest(request)
    }

    override fun toString(): String {
        val batch = batchNumber ?: "none"
        // An entity filter takes precedence over the origin filter in the description
        val filter = if (entity != null) "entity: $entity" else "origin: ${origin ?: "any"}"
        // With batchNumber "42", a null entity and a null origin, the detail text reads
        // "batch-number: 42; origin: any".
        return Await.describe(this, "GetTransactions.call", requestCode, "batch-number: $batch; $filter")
    }

}

/*
 * Adapts an ActionDelegate to GetBatches through ListAction and adds only failure handling.
 * onFailure passes the manager, request and failure straight to the delegate.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.dispatch.ListAction
import io.renbeza.client.transaction.GetBatches

class BatchesAction(delegate: ActionDelegate) : ListAction<Batch>(delegate), GetBatches {
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = delegate.callOnFailure(manager, request, failure)
}

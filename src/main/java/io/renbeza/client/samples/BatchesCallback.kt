/*
 * Receives the outcome of a get-batches request, reporting success or failure through the supplied
 * report function with tag 4 and the value currently held in x, and disposing the client manager
 * in onFinal.
 */
package io.renbeza.client.samples

import android.os.Handler
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.domain.Batch
import io.renbeza.client.transaction.GetBatches
import kotlin.jvm.internal.Ref

/**
 * x is read only when a callback fires, so the reported value is whatever x holds then, not at
 * construction.
 */
private class BatchesCallback(val report: (Int, String, Any?, String, Handler?) -> Unit, val x: Ref.ObjectRef<Any>, val handler: Handler, private val client: Client) :
    GetBatches,
    RequestHandlerOnFinal {

    override fun onSuccess(request: Request, result: List<Batch>) {
        report(4, "requestFor", x.element, "onSuccess", handler)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        report(4, "requestFor", x.element, "onFailure", handler)
    }

    override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
        client.clientManager.dispose()
    }
}

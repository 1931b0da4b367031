/*
 * Implements GetTransaction as a request handler that forwards each outcome to the caller's
 * callback. A failure arrives as a null result with the failure, a success as the result with a
 * null failure, and the request itself goes to the callback's onRequest.
 */
package io.renbeza.client.transaction

import io.renbeza.client.onRequest
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.Await
import java.util.Locale

internal class GetTransactionHandler(override val requestId: String, private val callback: CallerCallback<Transaction>, private val requestCode: Long?, private val locale: Locale?) : GetTransaction, RequestHandlerOnRequest {

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        callback.invoke(null, failure)
    }

    override fun onRequest(request: Request) {
        callback.onRequest(request)
    }

    override fun onSuccess(request: Request, result: Transaction?) {
        callback.invoke(result, null)
    }

    override fun toString(): String {
        // A null locale shows as "receipt: no", while Locale.US shows as "receipt: en_US".
        val receipt = locale ?: "no"
        return Await.describe(this, "GetTransaction.call", requestCode, "request-id: $requestId; receipt: $receipt")
    }

}

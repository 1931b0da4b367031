package io.renbeza.client.transaction

import androidx.annotation.AnyThread
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import kotlin.jvm.JvmStatic

interface TransactionManager : Manager<TransactionAction<*>> {

    /**
     * Request options of the given [request].
     *
     * @param request the [Request] to get request options from.
     */
    @AnyThread
    override fun options(request: Request): TransactionRequestOptions

    /**
     * Condition under which a [Transaction] is cancelable.
     *
     * @param transaction the transaction to check for the cancelable condition.
     * @param latest true if the given [transaction] is the latest transaction, false otherwise (i.e. transaction is outdated).
     * @param time reference point of the time of the current execution (usually current time).
     * @return the forbidden condition if any, null if the transaction is cancelable.
     */
    @DelicateRenbezaApi
    @AnyThread
    fun cancellable(transaction: Transaction, latest: Boolean = false, time: Long = System.currentTimeMillis(), partial: Boolean = true): String?

    /**
     * @suppress
     *
     * @param request the request to be handled by this manager.
     */
    @AnyThread
    override fun process(request: Request): Boolean

    /**
     * Requests the given [action], notifying [callback] with the resulting [Request].
     *
     * @param action the transaction action to request.
     * @param requestCode optional code of the request.
     * @param callback to notify with the request of the [action].
     */
    @AnyThread
    override fun requestFor(action: TransactionAction<*>, requestCode: Long?, @HandledThread callback: RequestHandlerOnRequest): Boolean

    companion object Caller {

        @JvmStatic
        @AnyThread
        fun <A> TransactionManager.call(action: A, requestCode: Long? = null): Boolean where A : TransactionAction<*>, A : RequestHandler {
            // The result is whatever requestFor returns. The request is processed from the
            // callback once requestFor hands it over.
            return requestFor(action, requestCode, Caller::processIfCreated)
        }

        /** Processes the given [request] if it has only been created so far. */
        private fun processIfCreated(request: Request) {
            // Only a request still in CREATED is processed. One that has already moved on is left
            // alone, so it is not started twice.
            if (request.state == RequestState.CREATED) request.process()
        }
    }

}

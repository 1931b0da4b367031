package io.renbeza.client.transaction

import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.HandledThread

/**
 * The [RequestHandlerOnRequestOptions] of a transaction request: lets the caller set its
 * [TransactionRequestOptions] before it is processed.
 */
fun interface RequestHandlerOnTransactionRequestOptions : RequestHandlerOnRequestOptions {

    @HandledThread
    fun onTransactionRequestOptions(request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions)

    /**
     * Options of a transaction request are always transaction request options; any other options
     * are not handed on.
     */
    @HandledThread
    override fun onRequestOptions(request: Request, options: RequestOptions) {
        if (options is TransactionRequestOptions) onTransactionRequestOptions(request, options, options)
    }

}

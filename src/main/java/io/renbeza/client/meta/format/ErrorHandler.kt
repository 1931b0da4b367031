/*
 * Recovers from an exception by returning a replacement layout or null; noOp ignores the error and
 * returns the given layout.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.io.IOException

fun interface ErrorHandler {

    @Throws(IOException::class)
    fun handle(e: Exception, layout: ReceiptLayout): ReceiptLayout?

    companion object Defaults {
        private val noOpHandler = ErrorHandler { error, groups -> groups }

        @JvmStatic
        fun noOp(): ErrorHandler = noOpHandler

    }
}

/*
 * Cancellation carrying a numeric code, optional reason, quick flag and abort callback; its
 * message reads "code - reason", e.g. "5 - null" with no reason.
 */
package io.renbeza.client

import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.util.CauseSupport
import java.util.concurrent.CancellationException

class AbortException @DelicateRenbezaApi constructor(
    val detailedCode: Int,
    val reason: String? = null,
    val quick: Boolean? = null,
    cause: Throwable? = null,
    val onAbort: RequestHandlerOnAbort? = null
) : CancellationException("$detailedCode - $reason") {

    /**
     * CancellationException has no cause constructor, so the cause is attached here.
     */
    init {
        CauseSupport.attachCause(this, cause)
    }

    fun <T : Throwable> contains(type: Class<T>) = CauseSupport.containsCause(cause, type)

    companion object {
        @Deprecated("", level = DeprecationLevel.HIDDEN)
        const val serialVersionUID = 1L
    }
}

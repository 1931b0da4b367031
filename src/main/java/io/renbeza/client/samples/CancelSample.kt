/*
 * Cancels a non-declined Transaction passed as the argument through the cancel transaction sample.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates

private object CancelSample : (Client, Long, Any?) -> Boolean? {

    override fun invoke(client: Client, requestId: Long, argument: Any?): Boolean? {
        // Yields null for a non-Transaction or declined argument; the transaction's requestId
        // picks what to cancel and the incoming requestId becomes the request code.
        return ((argument as? Transaction)?.takeUnless { it.state == TransactionStates.DECLINED })
            ?.let { ProcessTransactionSamples.cancelTransactionSample(client, it.requestId, requestCode = requestId) }
    }

}

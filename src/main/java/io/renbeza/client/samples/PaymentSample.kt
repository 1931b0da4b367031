package io.renbeza.client.samples

import io.renbeza.client.CapabilitiesUtil
import io.renbeza.client.Client
import io.renbeza.client.domain.DomainUtil

private object PaymentSample : (Client, Long, Any?) -> Boolean? {

    override fun invoke(client: Client, requestId: Long, argument: Any?): Boolean? {
        val currencyCode = CapabilitiesUtil.defaultCurrency(client.clientManager.capabilities)
        // Returns null and starts no payment when the capabilities give no default currency; no
        // fallback code is used here.
        return if (currencyCode != null) {
            ProcessTransactionSamples.paymentTransactionWithReceiptSample(client, DomainUtil.amountOf(100000L, currencyCode), requestCode = requestId)
        } else null
    }

}

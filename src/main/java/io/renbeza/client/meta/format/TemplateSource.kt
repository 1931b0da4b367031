/*
 * Looks up template text by key; resolveOrNull returns no layout and clear does nothing unless
 * overridden.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout

/** Generically reads readable meta information. */
fun interface TemplateSource {

    fun resolve(templateId: TemplateKey): CharSequence?

    fun resolveOrNull(templateId: TemplateKey): ReceiptLayout? = null

    fun clear() {}
}

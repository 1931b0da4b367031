/*
 * Chooses the receipt layout for a template key. Template bytes come from a function the caller
 * supplies and are resolved through a TemplateStore. When the bytes cannot be used, the store's
 * fallback from DefaultTemplateSelector is returned instead and the cause is logged. Access to the
 * store is serialized on the resolver instance.
 */
package io.renbeza.client.meta.request

import io.renbeza.client.meta.format.InputParseException
import io.renbeza.client.meta.format.TemplateKey
import io.renbeza.client.meta.format.TemplateSource
import io.renbeza.client.meta.format.TemplateStore
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.receipt.ReceiptLayout

internal class ReceiptTemplateResolver(private val log: DelegatingLogger) {

    class DefaultTemplateSelector : TemplateSource {

        override fun resolve(templateId: TemplateKey) = null
        /**
         * The checks run in order, so the aid prefix wins. A key whose aid starts with the prefix,
         * in any letter case, gets the aid-prefixed layout even if its processor is one of the
         * named ones. A null aid fails that check, and any key left unmatched gets the standard
         * layout.
         */
        override fun resolveOrNull(templateId: TemplateKey) = when {
            (templateId.aid?.startsWith(ReceiptTemplates.templatePrefix, ignoreCase = true) == true) -> ReceiptLayout.aidPrefixed()
            templateId.processor == "WORLDPAY" -> ReceiptLayout.worldpay()
            templateId.processor == "NETS" -> ReceiptLayout.nets()
            templateId.processor == "LAVEGO" || templateId.processor == "FISERV_EUROPE" -> ReceiptLayout.lavego()
            else -> ReceiptLayout.standard()
        }

    }

    private val cache = TemplateStore(
        fallbackProvider = DefaultTemplateSelector()
    )

    fun resolveTemplate(templateId: TemplateKey, template: () -> ByteArray?): ReceiptLayout {
        synchronized(this) {
            // The lambda handles unusable bytes. It logs the key and the fallback, adds the parse
            // description when the cause is an InputParseException, and then returns the fallback
            // unchanged.
            return cache.resolveLazyBytes(templateId, template) { cause, fallback ->
                log.log(6, cause, "Receipt template cannot be used, using default: %s -> %s", templateId, fallback)
                if (cause is InputParseException) {
                    log.log(6, cause.describe())
                }
                fallback
            }
        }
    }

    override fun toString(): String {
        return cache.toString()
    }

}

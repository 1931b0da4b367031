/*
 * Holds the aid prefix that DefaultTemplateSelector matches without regard to letter case.
 */
package io.renbeza.client.meta.request

object ReceiptTemplates {

    internal const val templatePrefix = "D5780000021010"

}

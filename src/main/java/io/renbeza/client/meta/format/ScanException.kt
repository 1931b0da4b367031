/*
 * Carries an optional render scope next to the message and cause, and writes them out as a
 * labelled, line-per-item diagnostic report.
 */
package io.renbeza.client.meta.format

import java.io.IOException

/**
 * Stores [scope] for inspection.
 * @property scope Formatting scope
 * @param message Description message.
 * @param cause Originating exception.
 */
class ScanException(
    val scope: ReceiptRenderer.RenderScope<*>? = null,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(
    message ?: scope?.toString() ?: cause?.message,
    cause,
) {
    /**
     * Appends to the caller's Appendable and returns it for chaining; IOException comes from the
     * Appendable itself. The Message line shows the constructor's fallback: the given message,
     * else the scope's text, else the cause's message.
     */
    @Throws(IOException::class)
    fun <A : Appendable> describeTo(appendable: A): A = appendable
        .apply {
            append("Message:     ")
                .append(message)
                .appendLine()

            // Without a scope only the Message and Cause lines appear.
            scope?.also {
                append("Scope:       ")
                    .append(it.toString())
                    .appendLine()
                it.text?.also { text ->
                    append("- Text:      ")
                        .append(text.toString())
                        .appendLine()
                }
                it.parent?.also { field ->
                    append("- Field:     ")
                        .append(field.toString())
                        .appendLine()
                }
                it.formatter?.also { format ->
                    append("- Group:     ")
                        .append(format.toString())
                        .appendLine()
                }
                // An empty columns list prints no Ancestors line.
                it.columns.takeIf { ancestors -> ancestors.isNotEmpty() }?.also { columns ->
                    append("- Ancestors: ")
                        .append(columns.toString())
                        .appendLine()
                }
                // Row and Block are always printed for a scope; a null style shows as null in
                // both.
                append("- Row:       ")
                    .append(it.style.toString())
                    .appendLine()

                append("- Block:     ")
                    .append(it.style?.block.toString())
                    .appendLine()
            }

            cause?.also {
                append("Cause:       ")
                    .append(it.toString())
                    .appendLine()
            }
        }

    /**
     * StringBuilder's append does not throw IOException, so this call only declares it.
     */
    @Throws(IOException::class)
    fun describe(): String = describeTo(StringBuilder()).toString()

    companion object Defaults {
        /** Used for serialisation versioning. */
        private const val serialVersionUID = 1L
    }
}

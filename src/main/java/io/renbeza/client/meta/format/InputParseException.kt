/*
 * Reports a failure while parsing text input, carrying the input, line, failing index, optional
 * template and trait, and the expected characters. The superclass message is built once by
 * buildMessage before the object exists. appendTo and describe produce a longer multi-line report
 * from the same fields plus any cause.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Template
import io.renbeza.client.meta.receipt.Trait
import java.io.IOException

class InputParseException(
    message: String,
    val input: String,
    val line: Int,
    val index: Int,
    val template: Template? = null,
    val trait: Trait? = null,
    val waitingFor: String
) : Exception(
    buildMessage(message, input, line, index, template, trait, waitingFor)
) {

    /**
     * Joins the expected chars as quoted items, so 'x' and 'y' become 'x', 'y'. With no chars the
     * result is two quotes, which is not blank and so still shows in both the message and the
     * report.
     */
    @Throws(IOException::class)
    internal constructor(
        message: String,
        input: CharSequence,
        line: Int,
        index: Int,
        template: Template? = null,
        trait: Trait? = null,
        vararg waitingFor: Char
    ) : this(message, "$input", line, index, template, trait, waitingFor.joinToString("', '", "'", "'"))

    /**
     * Writes a multi-line description, marking the input from the failing index with carets.
     */
    @Throws(IOException::class)
    fun <A : Appendable> appendTo(appendable: A): A {
        appendable.append("Message:  ").append(message).append('\n')

        if (template != null)
            appendable.append("Template: ").append(template.toString()).append('\n')

        if (trait != null)
            appendable.append("Trait:    ").append(trait.toString()).append('\n')

        if (waitingFor.isNotEmpty())
            appendable.append("Awaits:   ").append(waitingFor).append('\n')

        appendable.append("Line:     ").append(line.toString()).append('\n')

        appendable.append("Index:    ").append(index.toString()).append('\n')

        appendable.append("Input:    ").append(input).append('\n')

        // Ten spaces match the width of the labels above, so the carets line up under the input
        // text. For example, index 2 of abcdef gives two spaces and then four carets. An index at
        // or past the end prints no carets.
        appendable.append("          ")
        for (i in 0 until index)
            appendable.append(' ')
        for (i in index until input.length)
            appendable.append('^')
        appendable.append('\n')

        if (cause != null)
            appendable.append("Cause:    ").append(cause!!.toString()).append('\n')

        return appendable
    }

    @Throws(IOException::class)
    fun describe(): String =
        appendTo(StringBuilder()).toString()

    companion object {
        private const val serialVersionUID = 1L

        private fun buildMessage(message: String, input: String, line: Int?, index: Int, template: Template?, trait: Trait?, waitingFor: String): String {
            var msg = "$message: "
            if (line != null) msg = "$msg$line="
            msg += "[$index,${input.length}["
            if (waitingFor.isNotBlank()) msg += " != $waitingFor"
            if (template != null) msg += ": $template"
            if (trait != null) msg += ": $trait"
            // Inputs over 100 characters are cut to their first 100 characters followed by an
            // ellipsis, which keeps the exception message bounded.
            if (input.length > 100) return "$msg => ${input.substring(0, 100)}..."
            return "$msg => $input"
        }
    }

}

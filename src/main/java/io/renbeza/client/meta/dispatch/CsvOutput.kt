package io.renbeza.client.meta.dispatch

import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes

/**
 * Builds one CSV row of the added values. The first item of an array ([index] 0), or a single
 * output ([index] null), starts with a header row of the field names, so rows joined by newlines
 * form one table. Nested outputs are written in their short form.
 */
class CsvOutput @JvmOverloads constructor(type: OutputType<String>? = null, private val index: Int? = null) : OutputBuilder<String>(type) {

    private val names = ArrayList<String>()
    private val values = ArrayList<String>()

    override fun put(name: String, value: Any?, alternate: Boolean) {
        names.add(escape(name))
        values.add(escape(textOf(value, localised(OutputTypes.SHORT_STRING), alternate)))
    }

    override fun build(): String {
        val row = values.joinToString(",")
        return if (index == null || index == 0) names.joinToString(",") + "\n" + row else row
    }

    companion object {

        /** Quotes a value holding a separator, quote or line break, doubling its quotes. */
        fun escape(value: String): String =
            if (value.none { it == ',' || it == '"' || it == '\n' || it == '\r' }) value
            else "\"" + value.replace("\"", "\"\"") + "\""
    }

}

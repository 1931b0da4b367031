/*
 * Fields go straight into an open object buffer as the base builder's add calls put, and each
 * value is converted recursively through json. Nested maps and bundles get a fresh builder of the
 * same type, so they are embedded as complete objects.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.meta.logging2.quote
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import java.util.Date

/**
 * Builds JSON object text, such as `{"code":320,"message":"x"}`. Nested outputs are embedded as
 * their JSON, lists and arrays as JSON arrays, maps and bundles as JSON objects.
 */
class JsonOutput @JvmOverloads constructor(type: OutputType<String>? = null) : OutputBuilder<String>(type) {

    private val text = StringBuilder("{")

    override fun put(name: String, value: Any?, alternate: Boolean) {
        // The buffer starts as the opening brace, so a length above 1 means a field came before
        // and needs a comma.
        if (text.length > 1) text.append(',')
        text.append(name.quote()).append(':').append(json(value, alternate))
    }

    /**
     * Closes a copy, so text stays open and fields may still be added after a build.
     */
    override fun build(): String = StringBuilder(text).append('}').toString()

    /**
     * Non-finite doubles and floats are quoted because JSON has no literal for them. Bundle keys
     * are sorted for a stable order. Anything else becomes an array when itemsOf lists it, or else
     * its quoted toString.
     */
    private fun json(value: Any?, alternate: Boolean): String = when (value) {
        null -> "null"
        is Boolean -> value.toString()
        is Double -> if (value.isFinite()) value.toString() else value.toString().quote()
        is Float -> if (value.isFinite()) value.toString() else value.toString().quote()
        is Number -> value.toString()
        is Date -> if (alternate) value.time.toString() else dateText(value, false).quote()
        is Enum<*> -> value.name.quote()
        is AidAppendable -> value.appendTo(JsonOutput(type), alternate, null).build()
        is Output -> value.toOutput(localised(OutputTypes.JSON), alternate) ?: "null"
        is Map<*, *> -> JsonOutput(type).also { nested -> value.forEach { (k, v) -> nested.put(k.toString(), v, alternate) } }.build()
        is PersistableBundle -> JsonOutput(type).also { nested -> value.keySet().sorted().forEach { nested.put(it, value.get(it), alternate) } }.build()
        else -> itemsOf(value)?.joinToString(",", "[", "]") { json(it, alternate) } ?: value.toString().quote()
    }

}

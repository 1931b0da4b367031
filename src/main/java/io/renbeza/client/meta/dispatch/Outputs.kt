/*
 * Supports output rendering. `localise` carries the locale and display currency over from a
 * localised type. `render` builds the value either by appending to a builder or through
 * `outputFrom`. Any exception becomes a ClientFailure with code 320, and any ClientFailure result
 * is raised after it is tagged with the output.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.localised
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import org.json.JSONObject

/**
 * Types that are not localised leave the receiver unchanged.
 */
internal fun <T> OutputType<T>.localise(type: OutputType<*>): OutputType<T> {
    var other = this
    if (type is LocalisedOutputType<*>) {
        other = other.localised(type.locale, type.displayCurrency)
    }
    return other
}

internal fun <T> OutputType<T>.render(
        output: Output,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?,
        builder: OutputBuilder<T>? = null
): T? {
    val from: Any? = try {
        // The builder path is taken only when a builder is given and the output can append itself.
        if (builder != null && output is AidAppendable) {
            output.appendTo(builder, alternate, index)
        } else {
            this.outputFrom(output, alternate, index, logLevel, tag)
        }
    } catch (exception: Exception) {
        ClientFailure(code = 320, detailedCode = 2000, error = exception)
    }
    if (from is ClientFailure) {
        from.value = output
        from.raiseFailureException()
    }
    @Suppress("UNCHECKED_CAST")
    return from as T?
}

internal const val PlainMode = 0
internal const val AlternateMode = 1
internal const val IndexedMode = 2

/**
 * Null text gives null, while malformed text makes JSONObject throw.
 */
internal fun String?.parseJson(): JSONObject? = if (this != null) JSONObject(this) else null

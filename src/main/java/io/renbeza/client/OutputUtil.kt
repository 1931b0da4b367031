@file:JvmName("OutputUtil")

package io.renbeza.client

import android.os.PersistableBundle
import androidx.annotation.AnyThread
import io.renbeza.client.domain.Country
import java.util.Locale
import org.json.JSONObject

/**
 * Lets callers destructure a localised type as val (locale, displayCurrency) = type.
 */
operator fun LocalisedOutputType<*>.component1() = locale
operator fun LocalisedOutputType<*>.component2() = displayCurrency

/**
 * Removes all localised state from the given output type.
 */
@Suppress("UNCHECKED_CAST")
fun <T> OutputType<T>.delegate(): OutputType<T> {
    // Recurses, so nested localised wrappers are all stripped down to the base type.
    return if (this is LocalisedOutputType<*>) (this as LocalisedOutputType<T>).delegate.delegate() else this
}

/**
 * Returns a localised output type, resolving the locale from the given locale or country code.
 */
@JvmOverloads
fun <T> OutputType<T>.localised(countryCode: Any?, displayCurrency: Int? = null): OutputType<T> {
    // A Locale is used as it is. Anything else is looked up through Country.get. An unknown
    // country gives a null locale, so the type comes back unchanged.
    return localised(countryCode.let { it as? Locale ?: Country.get(it)?.locale() }, displayCurrency)
}

/**
 * Returns a localised output type.
 *
 * @param locale            the locale to use, or null to return this type unchanged
 * @param displayCurrency   the display currency mode, or null for 1
 */
@Suppress("UNCHECKED_CAST")
@JvmOverloads
fun <T> OutputType<T>.localised(locale: Locale?, displayCurrency: Int? = null): OutputType<T> {
    if (locale == null) return this
    val output0 = (this as? LocalisedOutputType<T>)
    // A missing display currency mode becomes 1.
    val displayCurrency0 = displayCurrency ?: 1
    val output1 = output0?.delegate() ?: this
    if (output0 != null && output1 == this && output0.locale == locale && output0.displayCurrency == displayCurrency0) return output0
    // Always wraps the unwrapped base type, so localising twice never nests wrappers. The new
    // locale and currency replace the old ones.
    return LocalisedOutputType(output1, locale, displayCurrency0)
}

/**
 * Converts output to a bundle.
 */
@JvmOverloads
fun Output?.toBundle(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null): PersistableBundle? {
    return this?.toOutput(OutputTypes.BUNDLE.localised(countryCode, displayCurrency), index)
}

/**
 * Converts output to a Csv string.
 */
@JvmOverloads
fun Output?.toCsv(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null): String? {
    return this?.toOutput(OutputTypes.CSV.localised(countryCode, displayCurrency), index)
}

/**
 * Converts outputs to a Csv string.
 */
@JvmOverloads
fun <O : Output> Collection<O>.toCsv(countryCode: Any? = null, displayCurrency: Int? = null): String {
    val output = OutputTypes.CSV.localised(countryCode, displayCurrency)
    // A collection that is itself an Output renders as a whole. Otherwise items are joined by
    // newlines, for example "a\nb".
    val result = if (this is Output) (this as Output).toOutput(output) else StringBuilder().also { builder ->
        toOutput(output) { value, index ->
            if (index > 0) builder.append('\n')
            builder.append(value)
        }
    }
    // If a whole-collection Output renders null, this returns the text "null".
    return result.toString()
}

/**
 * Converts output to a Json string.
 */
@JvmOverloads
fun Output?.toJson(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null): String? {
    return this?.toOutput(OutputTypes.JSON.localised(countryCode, displayCurrency), index)
}

/**
 * Converts outputs to a Json array string.
 */
@JvmOverloads
fun <O : Output> Collection<O>.toJson(countryCode: Any? = null, displayCurrency: Int? = null): String {
    val output = OutputTypes.JSON.localised(countryCode, displayCurrency)
    // Items are wrapped and comma-separated: two items give "[a,b]" and an empty collection gives
    // "[]".
    val result = if (this is Output) (this as Output).toOutput(output) else StringBuilder().also { builder ->
        builder.append('[')
        toOutput(output) { value, index ->
            if (index > 0) builder.append(',')
            builder.append(value)
        }
        builder.append(']')
    }
    return result.toString()
}

/**
 * Converts output to a Json object.
 */
@JvmOverloads
fun Output?.toJsonObject(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null): JSONObject? {
    return this?.toOutput(OutputTypes.JSON_OBJECT.localised(countryCode, displayCurrency), index)
}

/**
 * Outputs each item of the collection in the given type to the callback, unless the collection
 * itself is an output that produces the type.
 */
@AnyThread
fun <O : Output, T> Collection<O>.toOutput(type: OutputType<out T>, countryCode: Any? = null, displayCurrency: Int? = null, @AnyThread callback: OutputCallback<in T?>): OutputType<out T> {
    // Localised once so every item uses the same type, which is returned to the caller. The
    // callback only runs per item when the collection is not an Output or renders null as a whole.
    val output = type.localised(countryCode, displayCurrency)
    (this as? Output)?.takeIf { it.toOutput(output) != null } ?: forEachIndexed { index, item ->
        callback.invoke(item.toOutput(output, index), index)
    }
    return output
}

/** [text] as the STRING and SHORT_STRING output, the only ones of an output with no layout of its own. */
@Suppress("UNCHECKED_CAST")
internal fun <T> textOutput(type: OutputType<T>, text: String): T? = when (type.delegate()) {
    OutputTypes.STRING, OutputTypes.SHORT_STRING -> text as T
    else -> null
}

/**
 * Converts output to a short string, for non-important debugging or log messages.
 */
fun Output?.toShortString(): String? {
    return this?.toOutput(OutputTypes.SHORT_STRING)
}

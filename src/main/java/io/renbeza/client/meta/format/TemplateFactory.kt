@file:JvmName("Templates")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import java.io.IOException

/**
 * Creates a template store for the given template source.
 *
 * @param provider a template source
 * @param defaultTemplateId optional default template key, or ignored if null
 * @param keepParsedRows whether the parser keeps parsed rows
 * @return a template store including source
 */
@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun newStore(provider: TemplateSource, defaultTemplateId: TemplateKey? = null, keepParsedRows: Boolean = false): TemplateStore {
    // Each store gets its own parser, which carries the keepParsedRows setting.
    val parser = TemplateParser(keepParsedRows)
    // Prefer parsing the provider's text for the default key, else use the provider's own template for it
    val template = if (defaultTemplateId != null) {
        val text = provider.resolve(defaultTemplateId)
        if (text != null) {
            parser.parse(text) ?: provider.resolveOrNull(defaultTemplateId)
        } else {
            provider.resolveOrNull(defaultTemplateId)
        }
    } else {
        null
    }
    // The default key is kept only if a template was found, so the store never holds a default id
    // without a template.
    return TemplateStore(parser, template, defaultTemplateId.takeIf { template != null }, provider)
}

/**
 * Parse with given template source.
 *
 * @param defaultTemplate default template text
 * @param defaultTemplateId optional default template key, or ignored if null
 * @param keepParsedRows whether the parser keeps parsed rows
 * @param provider optional template source
 * @return a template store including source
 */
@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun parseTemplate(defaultTemplate: CharSequence, defaultTemplateId: TemplateKey? = null, keepParsedRows: Boolean = false, provider: TemplateSource? = null): TemplateStore {
    val parser = TemplateParser(keepParsedRows)
    // Unlike newStore, the id is passed on as given without checking what parsing returned.
    return TemplateStore(parser, parser.parse(defaultTemplate), defaultTemplateId, provider)
}

/**
 * Parse with given template source.
 *
 * @param defaultTemplate default template bytes
 * @param defaultTemplateId optional default template key, or ignored if null
 * @param keepParsedRows whether the parser keeps parsed rows
 * @param provider optional template source
 * @return a template store including source
 */
@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun parseTemplate(defaultTemplate: ByteArray, defaultTemplateId: TemplateKey? = null, keepParsedRows: Boolean = false, provider: TemplateSource? = null): TemplateStore {
    val parser = TemplateParser(keepParsedRows)
    return TemplateStore(parser, parser.parse(defaultTemplate.decodeToString()), defaultTemplateId, provider)
}

/**
 * Returns the value for [key], or stores and returns the value from [defaultValue] unless it is null.
 */
private inline fun <K, V> MutableMap<K, V>.getOrPutNotNull(key: K, defaultValue: () -> V): V? {
    // A stored null value counts as absent.
    val value = get(key)
    if (value == null) {
        val newValue = defaultValue()
        if (newValue != null) {
            put(key, newValue)
            return newValue
        }
        // A null from defaultValue is not stored, so the next call for the same key runs
        // defaultValue again.
        return null
    }
    return value
}

@file:JvmName("Templates")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import java.util.Locale

/**
 * The factories below return this instance whenever processor, aid and locale are all missing, so
 * every empty key they build is the same object.
 */
private val EMPTY = TemplateKey()

/**
 * Returns the shared key with no processor, application identifier or locale.
 *
 * @return the default key
 */
fun defaultKey(): TemplateKey = EMPTY

/**
 * Constructs new template key for provided processor and application identifier. All fields are normalized for comparison.
 *
 * @param processor The processor name.
 * @param aid The application identifier.
 */
fun keyOf(processor: String?, aid: String?) = keyOfLocale(processor, aid)

/**
 * Constructs new template key for provided processor, application identifier, and locale language.
 * All fields are normalized for comparison.
 *
 * @param processor The processor name.
 * @param aid The application identifier.
 * @param language The language tag of the locale, e.g. "en" or "de".
 */
fun keyOfLanguage(processor: String? = null, aid: String? = null, language: String): TemplateKey {
    // Keys without any value share the default instance
    if (processor?.takeUnless(String::isBlank) == null &&
        aid?.takeUnless(String::isBlank) == null &&
        language.takeUnless(String::isBlank) == null
    ) {
        return EMPTY
    }
    // A non-blank language always becomes a locale here, even when processor and aid are blank. A
    // tag such as "en-GB" keeps its country.
    return TemplateKey(processor, aid, Locale.forLanguageTag(language))
}

/**
 * Constructs new template key for provided processor, application identifier, and locale.
 * All fields are normalized for comparison.
 *
 * @param processor The processor name.
 * @param aid The application identifier.
 * @param locale The device locale.
 */
fun keyOfLocale(processor: String? = null, aid: String? = null, locale: Locale? = null): TemplateKey {
    // Keys without any value share the default instance
    if (processor?.takeUnless(String::isBlank) == null &&
        aid?.takeUnless(String::isBlank) == null &&
        locale == null
    ) {
        return EMPTY
    }
    // Processor and aid are normalized again by the constructor, so the blank checks above only
    // decide whether the shared instance is returned.
    return TemplateKey(processor, aid, locale)
}

/**
 * Constructs template key with only a processor.
 *
 * @param processor The processor name.
 */
fun keyOfProcessor(processor: String?) = keyOfLocale(processor)

/** Returns the key with no processor, application identifier or locale. */
fun nullKey() = keyOfLocale()

/**
 * Normalized key processor name, or null if missing or has only blank spaces.
 */
val TemplateKey.processorOf: String?
    get() = processor

/**
 * Normalized key application name, or null if missing or has only blank spaces.
 */
val TemplateKey.aidOf: String?
    get() = aid

/**
 * Returns key locale, or null if missing.
 */
val TemplateKey.localeOf: Locale?
    get() = locale

/**
 * Trims only spaces when [keepNewLines] is set, otherwise all whitespace.
 */
internal fun String.trimText(keepNewLines: Boolean) =
    if (keepNewLines)
        /**
         * With keepNewLines, only space characters are trimmed, so leading or trailing tabs and
         * newlines are kept.
         */
        trim { it == ' ' }
    else
        trim()

/**
 * Resolves to name; the member value shadows it, so label below returns the value.
 */
internal val LocalisedFields.FieldValue.value: String?
    get() = name

internal fun LocalisedFields.populate(data: Map<String, LocalisedFields.FieldValue>) =
    putAllFields(data)

internal val LocalisedFields.FieldValue.label: String?
    get() = value

internal val LocalisedFields.FieldValue.type: FieldFormat
    get() = format

internal val LocalisedFields.FieldValue.isFlag: Boolean
    get() = isLocalised

/**
 * Returns this name without a leading `"FIELD_"` or `"VAR_"` prefix, ignoring case.
 */
internal fun String.normalizeFieldName() = when {
    // The drop counts match the prefix lengths, 6 for "FIELD_" and 4 for "VAR_". The rest of the
    // name keeps its case, so "field_Amount" becomes "Amount".
    startsWith("FIELD_", ignoreCase = true) -> drop(6)
    startsWith("VAR_", ignoreCase = true) -> drop(4)
    else -> this
}

internal const val NOT_AVAILABLE = "N/A"

internal const val KIND_ZERO = 0x00
internal const val KIND_ONE = 0x01
internal const val KIND_TWO = 0x02

internal const val AT = '@'
internal const val OPEN_PAREN = '('
internal const val CLOSE_PAREN = ')'
internal const val PIPE = '|'

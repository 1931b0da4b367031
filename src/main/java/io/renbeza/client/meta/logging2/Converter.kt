package io.renbeza.client.meta.logging2

import java.util.Locale

interface Converter {

    fun format(
        locale: Locale,
        levelable: Level,
        level: Int,
        tag: String,
        value: Any,
        alternate: Boolean,
        index: Int?,
    ): String

    /**
     * By default every converter uses the shared collection format, whatever the locale and value.
     */
    fun formatCollection(locale: Locale, value: Collection<*>): Triple<*, *, *>? {
        return defaultCollectionFormat()
    }
}

/** The prefix, separator and postfix that collections are written with, as in "[a, b]". */
fun defaultCollectionFormat(): Triple<String, String, String> = Triple("[", ", ", "]")

/** Writes [list] in the default collection format. */
fun formatList(list: List<*>): String =
    defaultCollectionFormat().let { (prefix, separator, postfix) -> list.joinToString(separator, prefix, postfix) }

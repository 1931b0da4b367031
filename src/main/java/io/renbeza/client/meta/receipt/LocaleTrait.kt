/*
 * Holds a Locale built from a language tag, ordered 5; a blank tag throws
 * IllegalArgumentException.
 */
package io.renbeza.client.meta.receipt

import java.util.Locale

class LocaleTrait(languageTag: String) : Trait("locale", 5), ValueHolder {

    val locale: Locale

    override val value get() = locale

    init {
        if (languageTag.isBlank()) throw IllegalArgumentException()
        // Underscores become hyphens, so "en_GB" is read as the tag "en-GB".
        locale = Locale.forLanguageTag(languageTag.replace("_", "-"))
    }

    override fun toString() = "${super.toString()}=$locale"

}

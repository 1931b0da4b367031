package io.renbeza.client

import androidx.annotation.StringRes
import io.renbeza.client.meta.DelicateRenbezaApi
import java.util.Locale

/**
 * Localised texts, per locale, for the text ids of [LocalisedTextIds].
 */
@DelicateRenbezaApi
interface LocalisedTexts : Iterable<Locale> {

    /**
     * Set of all texts id's for which a translation *could* exist.
     *
     * @return Set of all textual id's.
     * @see LocalisedTextIds
     */
    fun ids(): Set<Int?>

    /**
     * Get a localisation mapping of text id to string resource for the specified `locale`.
     *
     * Use the text id:s listed in [io.renbeza.client.LocalisedTextIds] or [.getIds] to
     * match.
     *
     * The default locale of a client config instance is used when `locale` is `null`.
     *
     * @param locale Related locale, `null` for a default locale.
     * @return A localisation mapping of text id to string resource.
     */
    operator fun get(locale: Locale?): Map<Int, String>? {
        // Fuzzy fallback is on by default, so a best fitting match may be returned for an
        // under-specified locale.
        return get(locale, true)
    }

    /**
     * Get a localisation mapping of text id to string resource for the specified `locale`.
     *
     * The default locale of a client config instance is used when `locale` is `null`.
     *
     * @param locale     Related locale, `null` for a default locale. If the requested locale is under-specified
     * (e.g. `en`) but `fallback` is enabled (see
     * [.contains]) then the
     * best fitting exact match is returned.
     * @param fallback   When `true` find the first fitting match (see [.contains]).
     * @return Localisation mapping of text id to string resource.
     */
    operator fun get(locale: Locale?, fallback: Boolean): Map<Int, String>?

    /**
     * Get the string resource for the localised text id or `null` if non existing.
     *
     * Use the text id:s listed in [io.renbeza.client.LocalisedTextIds] or [.getIds] to
     * match.
     *
     * @param id Localised text id.
     * @param locale Related locale, `null` for a default locale.
     * @return The text, or `null`.
     */
    operator fun get(id: Int, locale: Locale?): String? {
        // Uses fallback, like the map lookup.
        return get(id, locale, true)
    }

    /**
     * Get the string resource for the localised text id or `null` if non existing.
     *
     * @param id Localised text id.
     * @param locale Related locale, `null` for a default locale. If the requested locale is under-specified
     * (e.g. `en`) but `fallback` is enabled (see
     * [.contains]) then the
     * best fitting exact match is returned.
     * @param fallback   When `true` find the first fitting match (see [.contains]).
     * @return The text, or `null`.
     */
    operator fun get(id: Int, locale: Locale?, fallback: Boolean): String?

    /**
     * Check if there is a full or partial translation directly available for the specified
     * `locale`.
     *
     * @param locale Related locale, `null` for the default locale. The default locale of a client
     * config instance is used when `locale` is `null`.
     * @return `true` if there is a translation (see [.getIds]).
     */
    fun contains(locale: Locale?): Boolean {
        // Fuzzy by default: a locale such as en may be satisfied by a more specific available
        // locale.
        return contains(locale, true)
    }

    /**
     * Check if there is a full or partial translation for the the specified `locale`.
     *
     * @param locale For which locale, `null` for the default locale. The default locale of a client
     * config instance is used when `locale` is `null`.
     * @param fuzzy If `true` the specified `locale` may fall back on the best fitting exact locale match. If `false`
     * the specified locale must match.
     * @return `true` if there is a full or partial translation (see [.getIds]).
     */
    fun contains(locale: Locale?, fuzzy: Boolean): Boolean

    /**
     * Check if the specified localised text id is contained.
     *
     * @param id Localised text id.
     * @return `true` if the text id is contained.
     */
    operator fun contains(id: Int): Boolean

    /**
     * Set a custom localised text for the specified text id.
     *
     * Use [.getIds] of [LocalisedTextIds] as a reference to the translation ids.
     *
     */
    operator fun set(id: Int, @StringRes text: Int?)

    /**
     * Set a custom localised text for the specified text id and locale.
     *
     * Use [.getIds] of [LocalisedTextIds] as a reference to the translation ids.
     *
     */
    @DelicateRenbezaApi
    operator fun set(id: Int, locale: Locale?, text: String?)

    /**
     * Set a custom localised text for the specified text id and locale.
     *
     * Use [.getIds] of [LocalisedTextIds] as a reference to the translation ids.
     *
     */
    @DelicateRenbezaApi
    operator fun set(id: Int, locale: Locale?, @StringRes text: Int?)

}

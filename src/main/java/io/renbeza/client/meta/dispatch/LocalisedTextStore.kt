/*
 * Keeps localised texts as a map from locale to an ordered map of text id to string, and answers
 * lookups by searching a resolved locale, then supported locales of the same language, then
 * optionally the fallback locale. Every setter ends in the string setter, which checks the id and
 * length before touching the maps under the shared lock. Once lock.get() exceeds 1, writes that
 * would change a stored value raise a failure instead. A version counter lets pruneRedundant skip
 * work when nothing changed since its last run, and toPersistableBundle prunes in place before
 * serialising.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.nullIfNotAvailable
import io.renbeza.client.hasLanguage
import android.app.Application
import android.os.PersistableBundle

import androidx.annotation.StringRes

import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.LocalisedTexts
import io.renbeza.client.meta.bundle.toBundle

import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale

internal class LocalisedTextStore(
        internal val application: Application,
        internal val supportedLocales: Set<Locale>,
        private val defaultPosLocale: Locale?,
        private val lock: SynchronizedLevel,
        private val maxLength: Int
) : LocalisedTexts {

    /**
     * English is used whenever no default POS locale is given, both for locales without a language
     * and as the lookup fallback.
     */
    private val fallbackLocale: Locale =
            defaultPosLocale ?: Locale.ENGLISH

    /**
     * The setter removes an inner map as soon as it becomes empty, so a present key always has at
     * least one text.
     */
    private val textsByLocale = LinkedHashMap<Locale, LinkedHashMap<Int, String>>()

    /**
     * version rises on each change; prunedVersion holds the version reached after the last prune,
     * and equal values mean there is nothing new to prune.
     */
    private var version = 0
    private var prunedVersion = 0

    /**
     * Only the outer map is wrapped; the inner maps are the stored instances.
     */
    fun getLocaleTexts(): Map<Locale, LinkedHashMap<Int, String>> =
            Collections.unmodifiableMap(textsByLocale)

    override fun iterator(): Iterator<Locale> =
            Collections.unmodifiableSet(textsByLocale.keys).iterator()

    /**
     * Each supported locale gets the resource string as resolved for that locale, so the stored
     * texts can differ per locale.
     */
    override fun set(id: Int, @StringRes text: Int?) {
        for (locale in supportedLocales)
            set(id, locale, text)
    }

    override fun set(id: Int, locale: Locale?, @StringRes text: Int?) {
        // The resource is read for the resolved locale, not the requested one; a null resource id
        // becomes a null text and clears the entry.
        val resolvedLocale = resolveLocale(locale)
        set(id, resolvedLocale, text?.let { LocalisedTextResolver.getString(application, resolvedLocale, it) })
    }

    override fun set(id: Int, locale: Locale?, text: String?) {
        if (!LocalisedTextIds.contains(id)) {
            throw failureException(ClientFailure(code = 320, detailedCode = 1150, message = "no such text: $id"))
        }

        // A null text counts as length 0, so clearing never fails the length check.
        val length = text?.length ?: 0
        if (length > maxLength) {
            throw failureException(ClientFailure(code = 320, detailedCode = 1151, message = "text too long: $length > $maxLength"))
        }

        // The normalised value is what gets stored and compared; null from here means the entry is
        // removed.
        val nonBlank = text.nullIfNotAvailable()

        val resolvedLocale = resolveLocale(locale)
        // The previous value comes through the lookup search, so it may come from a same-language
        // locale rather than resolvedLocale itself.
        val previous = get(id, resolvedLocale)

        synchronized(lock) {
            // Once the options are locked, only a value equal to the current one is accepted.
            if (lock.get() > 1) {
                if (nonBlank != previous) {
                    ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $nonBlank != $previous").raiseFailureException()
                }
            } else {
                var textsOfLocale = textsByLocale[resolvedLocale]
                // version rises only when the locale had a map, even if the id was not in it.
                if (nonBlank == null) {
                    if (textsOfLocale != null) {
                        textsOfLocale.remove(id)
                        if (textsOfLocale.isEmpty()) {
                            textsByLocale.remove(resolvedLocale)
                        }
                        version++
                    }
                } else {
                    if (textsOfLocale == null) {
                        textsOfLocale = LinkedHashMap()
                        textsByLocale[resolvedLocale] = textsOfLocale
                    }
                    textsOfLocale[id] = nonBlank
                    version++
                }
            }
        }
    }

    override fun contains(id: Int): Boolean {
        return id in ids()
    }

    override fun contains(locale: Locale?, includeFallback: Boolean): Boolean {
        synchronized(lock) {
            val resolvedLocale = resolveLocale(locale)
            // With de_AT requested, supported {de_DE, en_US} and fallback en, the candidates are
            // de_AT, de_DE, en, en_US, and the first one holding any texts answers.
            for (candidate in gatherLocales(supportedLocales, resolvedLocale, if (includeFallback) fallbackLocale else null)) {
                if (candidate in textsByLocale) {
                    return true
                }
            }
            return false
        }
    }

    override fun get(id: Int, locale: Locale?, includeFallback: Boolean): String? {
        return findTexts(locale, includeFallback).second?.get(id)
    }

    override fun get(locale: Locale?, includeFallback: Boolean): Map<Int, String>? {
        return findTexts(locale, includeFallback).second
    }

    fun isEmpty(): Boolean {
        return textsByLocale.isEmpty()
    }

    override fun ids(): Set<Int> {
        // Ids are gathered from every locale and deduplicated by toSet.
        val ids = mutableListOf<Int>()

        synchronized(lock) {
            for (texts in textsByLocale.values) {
                ids += texts.keys
            }
        }

        return ids.toSet()
    }

    private fun resolveLocale(locale: Locale?): Locale {
        // A locale with no language is treated like null and replaced by the fallback.
        var experience = locale?.takeIf { it.hasLanguage() }
        return experience ?: fallbackLocale
    }

    /**
     * Where the texts for [locale] are looked for, in order: the locale and the supported locales
     * of its language, then the same for [fallback].
     */
    private fun gatherLocales(supported: Set<Locale>, locale: Locale, fallback: Locale?): List<Locale> =
        listOfNotNull(locale, fallback).flatMap { wanted -> listOf(wanted) + supported.filter { it != wanted && it.language == wanted.language } }.distinct()

    private fun findTexts(locale: Locale?, includeFallback: Boolean): Pair<Locale?, Map<Int, String>?> {
        synchronized(lock) {
            val resolvedLocale = resolveLocale(locale)
            for (candidate in gatherLocales(supportedLocales, resolvedLocale, if (includeFallback) fallbackLocale else null)) {
                val texts = textsByLocale[candidate]
                if (texts != null) {
                    // The first candidate with a map wins even when it lacks the wanted id; later
                    // candidates are not consulted.
                    return candidate to Collections.unmodifiableMap(texts)
                }
            }
            return null to null
        }
    }

    fun mergeFrom(other: LocalisedTextStore) {
        synchronized(lock) {
            // Each locale from other replaces this store's whole map for that locale with a copy;
            // texts are not merged per id.
            for (locale in other) {
                val otherTexts = other.textsByLocale[locale]
                if (otherTexts != null) {
                    textsByLocale[locale] = LinkedHashMap(otherTexts)
                }
            }
            // version rises even when other is empty, which forces the next prune to run.
            version++
        }
    }

    /** Removes texts of other locales that equal the text of the default POS locale. */
    fun pruneRedundant(): LocalisedTextStore {
        // With texts en_US {1:"Pay"} and de_DE {1:"Pay", 2:"Zahlen"} and default en, de_DE ends as
        // {2:"Zahlen"}.
        if (defaultPosLocale != null) {
            synchronized(lock) {
                if (prunedVersion != version && textsByLocale.isNotEmpty()) {
                    val defaultLocale: Locale
                    val defaultTexts: Map<Int, String>

                    // No fallback is used, so the default texts may come from a supported locale
                    // sharing the default's language.
                    val result = findTexts(defaultPosLocale, false)
                    defaultLocale = result.first ?: return this
                    defaultTexts = result.second ?: return this

                    // Only supported locales are pruned; locales added by mergeFrom outside that
                    // set keep their texts.
                    for (locale in supportedLocales) {
                        if (locale != defaultLocale) {
                            val texts = textsByLocale[locale]
                            if (texts != null) {
                                val iterator = texts.iterator()
                                while (iterator.hasNext()) {
                                    val entry = iterator.next()
                                    if (entry.value == defaultTexts[entry.key]) {
                                        iterator.remove()
                                        version++
                                    }
                                }
                                if (texts.isEmpty()) {
                                    textsByLocale.remove(locale)
                                }
                            }
                        }
                    }

                    // Recorded after the removals, since they themselves raise version.
                    prunedVersion = version
                }
            }
        }

        return this
    }

    fun toPersistableBundle(): PersistableBundle {
        // Pruning mutates this store before its maps are written out.
        return pruneRedundant().textsByLocale.toBundle()
    }

    override fun toString(): String {
        // Lists the ids across all locales as given by lookupText, not the stored strings.
        return ids()
                .map { LocalisedTextResolver.lookupText(it) }
                .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is LocalisedTextStore) return false
        if (this === other) return true
        // Only stored texts count; application, locales, lock and limits are ignored.
        return textsByLocale == other.textsByLocale

    }

    override fun hashCode(): Int {
        return textsByLocale.hashCode()
    }
}

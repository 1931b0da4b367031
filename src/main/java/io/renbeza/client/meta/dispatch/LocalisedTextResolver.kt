/*
 * Returns localized strings for a locale. It builds a `Resources` object from a copy of the
 * application configuration with that locale set. Each locale's `Resources` is cached through a
 * weak reference, so it can be collected and is rebuilt on the next request. Lookups by id go
 * through the shared `IdTextLookup`.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.meta.util.IdTextLookup
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

internal object LocalisedTextResolver {

    val idTexts = IdTextLookup(Int::class.javaObjectType, null, LocalisedTextIds)
    private val resourcesCache = ConcurrentHashMap<Locale, WeakReference<Resources>>()

    fun getString(application: Application, locale: Locale?, @StringRes textId: Int): String {
        // A null locale falls back to English, and surrounding whitespace is trimmed from the
        // result.
        return getResources(application, locale ?: Locale.ENGLISH).getString(textId).trim()
    }

    fun lookupText(textId: Int?, qualify: Boolean = false): String? {
        return idTexts.lookup(textId, qualify)
    }

    private fun createConfiguration(application: Application, locale: Locale): Configuration {
        // The configuration is copied so that setting the locale does not change the application's
        // own configuration.
        return Configuration(application.resources.configuration).also { it.setLocale(locale) }
    }

    private fun getResources(application: Application, locale: Locale): Resources {
        return resourcesCache.getOrCreateResources(locale) {
            application.createConfigurationContext(createConfiguration(application, locale)).resources
        }
    }

    /**
     * Getting and putting are separate steps, so two threads may both build `Resources` for a
     * locale, and the last `put` wins. A cleared reference reads as null and causes a rebuild.
     */
    private fun ConcurrentMap<Locale, WeakReference<Resources>>.getOrCreateResources(key: Locale, supplier: () -> Resources): Resources {
        return get(key)?.get()
            ?: supplier().also { put(key, WeakReference(it)) }
    }

    /**
     * Lists every cached locale, including those whose `Resources` has already been collected.
     */
    override fun toString(): String {
        return resourcesCache.keys.toString()
    }
}

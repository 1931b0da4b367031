package io.renbeza.client.meta.logging2

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches qualified tags built from a base tag and a tag.
 */
class TagNames {

    @JvmField
    val cache: MutableMap<String, String> = ConcurrentHashMap(4 + 1 + 1)

    fun buildTag(baseTag: String, tag: String?, tagSeparator: String = "-"): String {
        // Null or blank tags return baseTag and are never cached.
        if (tag.isNullOrBlank()) {
            return baseTag
        }
        // Each part split on tagSeparator becomes its upper case letters in lower case, or stays
        // as is if it has none. For baseTag "renbeza" and tag "PaymentFlow-net" this gives
        // "renbeza-pf-net". An empty baseTag gets no leading separator.
        return cache.getOrPut(tag) {
            try {
                // Each part is shortened to its upper case letters in lower case, or kept as is without any
                var fixedTag = baseTag;
                for (t in tag.split(tagSeparator)) {
                    if (fixedTag.isNotEmpty()) fixedTag += tagSeparator
                    var atLeastOneUpper = false
                    for (it in t) {
                        if (it.isUpperCase()) {
                            atLeastOneUpper = true
                            fixedTag += it.lowercase()
                        }
                    }
                    if (!atLeastOneUpper) {
                        fixedTag += t
                    }
                }
                return@getOrPut fixedTag
            } catch (what: Exception) {
                // Any failure falls back to base, separator and tag joined unchanged.
                return@getOrPut baseTag + tagSeparator + tag
            }
        }
    }

    /**
     * A registered value is returned as is by later buildTag calls for that tag.
     */
    fun registerTag(tag: String, qualified: String) {
        cache[tag] = qualified
    }

    fun buildDefaultTag(baseTag: String, tag: String?): String {
        return buildTag(baseTag, tag, "-")
    }


    override fun toString() = "$cache"


}

package io.renbeza.client.meta.format

import java.util.Locale
import java.util.Objects

/**
 * Composite key used to identify the appropriate template for receipts.
 *
 * The key is composed from a processor name, an application identifier and a locale. Processor name and application
 * identifier are normalized to upper case, and blank values are treated as missing.
 *
 * Iterating a key yields its fallback keys in order: a key equal to this one, the key without locale, the key with only
 * the processor, and finally the default key.
 *
 * @param processor        The processor name.
 * @param aid              The application identifier.
 * @param locale           The device locale.
 */
class TemplateKey internal constructor(
    processor: String? = null,
    aid: String? = null,
    val locale: Locale? = null
) : Iterable<TemplateKey> {

    /**
     * Blank values become null and the rest are upper-cased, so null, "" and " " give the same
     * key, and "visa" equals "VISA".
     */
    val processor: String? = processor?.takeUnless(String::isBlank)?.uppercase()
    val aid: String? = aid?.takeUnless(String::isBlank)?.uppercase()

    /**
     * Keys to try in order when resolving a template for this key.
     */
    val fallbacks: Set<TemplateKey> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The linked set keeps this order and drops duplicates. A key without locale yields three
        // entries, and the default key yields one.
        linkedSetOf(
            keyOfLocale(this.processor, this.aid, locale),
            keyOfLocale(this.processor, this.aid),
            keyOfLocale(this.processor),
            defaultKey()
        )
    }

    /**
     * Returns new key with provided locale.
     *
     * @param locale the device locale
     * @return either this key or new one
     */
    fun withLocale(locale: Locale?): TemplateKey {
        if (locale == this.locale) return this
        return keyOfLocale(processor, aid, locale)
    }

    /**
     * Returns new key with provided application identifier.
     *
     * @param aid the application identifier
     * @return either this key or new one
     */
    fun withAid(aid: String?): TemplateKey {
        // Normalize before comparing, so a blank or differently cased aid that matches returns
        // this same instance.
        val aid = aid?.takeUnless(String::isBlank)?.uppercase()
        if (this.aid == aid) return this
        return keyOfLocale(processor, aid, this.locale)
    }

    /**
     * Iteration follows the fallback order: exact key first, default key last.
     */
    override fun iterator() = fallbacks.iterator()

    override fun equals(other: Any?) =
        if (this === other) true else other is TemplateKey &&
                processor == other.processor &&
                aid == other.aid &&
                locale == other.locale

    /**
     * Hashes the normalized fields, so it stays consistent with equals.
     */
    override fun hashCode() = Objects.hash(processor, aid, locale)
    override fun toString() = "($processor,$aid,$locale)"
}

/*
 * Caches parsed receipt layouts by TemplateKey in an insertion-ordered map that is seeded with a
 * default entry. Each resolve call checks the cache first, then a per-call TemplateSource, then
 * the store's own fallback source. Text found there is parsed with the key's locale and cached.
 * Text, byte and lazy entry points all go through resolveLazy into resolveOrDefault, which falls
 * back to lookup over the key's fallbacks and finally to the default layout. reset and getDefault
 * rely on the default key staying in the map.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.util.Locale
import java.util.Objects

/**
 * Iterating the store yields the stored keys without their permutations.
 */
class TemplateStore @JvmOverloads constructor(

    /**
     * The parser used to turn template text into [ReceiptLayout] instances.
     */
    val parser: TemplateParser = TemplateParser(),
    defaultTemplate: ReceiptLayout? = null,
    defaultTemplateId: TemplateKey? = null,
    private val fallbackProvider: TemplateSource? = null,

    ): Iterable<TemplateKey> {

    /**
     * Same as the primary constructor, except the parser is built from the keepParsedRows flag.
     */
    @Suppress("UNUSED")
    constructor(keepParsedRows: Boolean = false,
                defaultTemplate: ReceiptLayout? = null,
                defaultTemplateId: TemplateKey? = null,
                provider: TemplateSource? = null
    ): this(TemplateParser(keepParsedRows), defaultTemplate, defaultTemplateId, provider)

    /**
     * Key for the default template.
     */
    val defaultTemplateId = defaultTemplateId ?: defaultKey()

    /**
     * The map of known templates.
     */
    private val templates = LinkedHashMap<TemplateKey, ReceiptLayout>().apply {
        // The default entry is inserted first, so size() is at least 1 and getDefault finds its
        // key.
        put(this@TemplateStore.defaultTemplateId, defaultTemplate ?: ReceiptLayout.defaultLayout())
    }

    /**
     * The number of templates stored.
     */
    fun size(): Int {
        return templates.size
    }

    /**
     * Returns the default template.
     */
    fun getDefault(): ReceiptLayout {
        return templates[this.defaultTemplateId] ?: throw IllegalStateException()
    }

    /**
     * Returns the set of all known template ids, optionally expanded with their permutations.
     */
    fun getTemplateIds(withPermutations: Boolean = false): Set<TemplateKey> {
        // With permutations, each key is replaced by its fallbacks, so the key itself appears only
        // if its own fallbacks include it.
        return templates.keys.let { if (withPermutations) it.flatMap { key -> key.fallbacks }.toSet() else it }
    }

    /**
     * Discard and forget all templates except the default one and return the number of purged entries.
     */
    fun reset(clearProvider: Boolean = true): Int {
        // The count is taken before clearing and excludes the default entry, so a store holding 4
        // layouts returns 3.
        val result = size() - 1
        // The default layout is read before the clear so it can be put back under the same key.
        val default = getDefault()
        templates.clear()
        templates[defaultTemplateId] = default
        // The fallback source is cleared only on request; a store with no fallback source skips
        // this step.
        if (clearProvider) fallbackProvider?.clear()
        return result
    }

    fun resolveText(processor: String?,
                    aid: String?,
                    locale: Locale?,
                    template: CharSequence? = null,
                    errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp()): ReceiptLayout {
        // The text is wrapped in a lambda, so a null template leaves resolution to the cache and
        // the sources.
        return keyOfLocale(processor, aid, locale).let { resolveLazy(it, errorHandler) { template } }
    }

    fun resolveText(templateId: TemplateKey,
                    template: CharSequence,
                    errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp())
    : ReceiptLayout {
        return resolveLazy(templateId, errorHandler) { template }
    }

    fun resolveBytes(processor: String?,
                     aid: String?,
                     locale: Locale?,
                     template: ByteArray,
                     errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp()): ReceiptLayout {
        return keyOfLocale(processor, aid, locale).let { resolveBytes(it, template, errorHandler) }
    }

    fun resolveBytes(templateId: TemplateKey,
                     template: ByteArray,
                     errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp())
    : ReceiptLayout {
        // Decoding is deferred and uses UTF-8, so a key that is already cached never decodes the
        // bytes.
        val supplierFn: () -> CharSequence? = {
            template.decodeToString()
        }
        return resolveLazy(templateId, errorHandler, supplierFn)
    }

    fun resolveLazy(templateId: TemplateKey,
                    errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp(),
                    template: () -> CharSequence?)
    : ReceiptLayout {
        // The lambda becomes the per-call source and runs only when the key is not cached.
        return resolveOrDefault(templateId, TemplateSource { template() }, errorHandler)
    }

    fun resolveLazyBytes(
        templateId: TemplateKey,
        template: () -> ByteArray?,
        errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp()): ReceiptLayout {
        val supplierFn: () -> CharSequence? = { template()?.decodeToString() }
        return resolveLazy(templateId, errorHandler, supplierFn)
    }

    fun getOrCompute(templateId: TemplateKey, template: () -> ReceiptLayout): ReceiptLayout {
        // The computed layout is stored as is, without parsing, and the lambda runs only when the
        // key is absent.
        return templates.getOrPut(templateId, template)
    }

    /**
     * Returns the cached template for [templateId], or resolves it from [provider] or the fallback provider
     * and caches it; null if none of them knows it.
     */
    fun resolve(templateId: TemplateKey, provider: TemplateSource?, errorHandler: ErrorHandler)
    : ReceiptLayout? {
        return try {
            // Order of attempts: cache hit, then text from the given source parsed, then text from
            // the fallback source parsed, then resolveOrNull on the given source and then on the
            // fallback. Any non-null result is written back to the cache.
            templates[templateId] ?: (provider?.resolve(templateId)?.let {
                parser.parse(it, templateId.locale)
            } ?: fallbackProvider?.resolve(templateId).let { resolved ->
                if (resolved != null) {
                    parser.parse(resolved, templateId.locale)
                } else {
                    provider?.resolveOrNull(templateId) ?: fallbackProvider?.resolveOrNull(
                        templateId
                    )
                }
            })?.also { templates[templateId] = it }
        } catch (e: Exception) {
            // On any exception the handler gets the default layout; if it returns null, the
            // exception is rethrown and nothing is cached.
            errorHandler.handle(e, getDefault()) ?: throw e
        }
    }

    fun resolveOrDefault(templateId: TemplateKey,
                         provider: TemplateSource? = null,
                         errorHandler: ErrorHandler = ErrorHandler.Defaults.noOp()
    ): ReceiptLayout {
        // A null from resolve falls through to lookup, so this method always returns a layout or
        // throws.
        return resolve(templateId, provider, errorHandler) ?: lookup(templateId)
    }

    fun lookup(templateId: TemplateKey, withPermutations: Boolean = true): ReceiptLayout {
        // Keys are tried in order and the first cached one wins. Otherwise the default is
        // returned, moved to the key's locale only when the default already has a locale.
        return (if (withPermutations) templateId.fallbacks else listOf(templateId)).let { keys ->
            keys.firstNotNullOfOrNull { templates[it] }
        } ?: getDefault().let {
            if (it.locale == null) it else it.withLocale(templateId.locale)
        }
    }

    /**
     * Returns true if contains a template for the given key, false otherwise.
     */
    fun contains(templateId: TemplateKey): Boolean {
        return templates.containsKey(templateId)
    }

    @Suppress("DEPRECATION")
    override fun equals(other: Any?): Boolean {
        if (other !is TemplateStore) return false
        if (other === this) return true
        // Only the cached layouts are compared; the parser, default id and fallback source are
        // ignored, and map equality ignores insertion order.
        return this.templates == other.templates;
    }

    override fun hashCode(): Int {
        // Hashes the same map that equals compares, which keeps the two consistent.
        return Objects.hash(templates)
    }

    override fun iterator(): Iterator<TemplateKey> {
        return getTemplateIds().iterator()
    }

    override fun toString(): String {
        return templates.keys.toString()
    }
}

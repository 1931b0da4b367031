package io.renbeza.client.meta.logging2

/**
 * Supplies extra tag values for a scope and record; null means none.
 */
fun interface TagContextSource {

    /** @return a map for the provided [scope] and [tag], or null */
    fun resolveTags(scope: LogScope, tag: LogRecord): Map<String, Any?>?
}

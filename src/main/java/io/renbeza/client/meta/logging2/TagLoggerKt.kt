/*
 * Wraps a LogProvider in a TaggedLog carrying the given sub-tag.
 */
package io.renbeza.client.meta.logging2

fun LogProvider.tagLogger(tag: String): AbstractLoggable = TaggedLog(
        logProvider = this,
        subTag = tag
)

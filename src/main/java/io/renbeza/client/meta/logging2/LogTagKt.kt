package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.log.LogTag

/**
 * Builds the tag from [baseTag] and the optional [tag], mapped by [tagMapper].
 */
fun buildTag(baseTag : String?, tag: Any?, tagMapper: TagNames? = null): String {
    // A null tag passes null as overrideTag, and tagMapper may also be null.
    return LogTag.TagBuilder.build(tagMapper, baseTag = baseTag, tag = tag?.toString())
}

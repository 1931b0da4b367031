package io.renbeza.client.meta.util

/** Suffixes of messages that name what they are about. */
object SuffixFormat {

    /** The [format] given filled with the name of [source] when it has one (is [Labeled]), else "". */
    fun suffix(source: Any?, format: () -> String): String = (source as? Labeled)?.let { format().format(it.name) } ?: ""

}

package io.renbeza.client.meta.protocol

/**
 * Position of one chunk of a chunked request: chunk [value] (the start position) of [size], out of
 * [limit] when known. [head] marks the last chunk (by default when size reaches the limit), [tail]
 * that more chunks follow, [fwd] that the chunk is valid for going forward.
 */
data class Chunk(
    val value: Int,
    val size: Int = 0,
    val limit: Int? = null,
    val tail: Boolean = false,
    val head: Boolean = limit != null && size >= limit,
    val category: Category? = null,
    val fwd: Boolean = true,
)

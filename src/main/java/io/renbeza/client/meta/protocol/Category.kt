package io.renbeza.client.meta.protocol

/** Size class of a chunk, carried as its ordinal. */
enum class Category {
    NORMAL, LARGE
}

typealias ChunkSize = Category

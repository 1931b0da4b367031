@file:JvmName("ChunkedUtil")

package io.renbeza.client

import androidx.annotation.AnyThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.ChunkedListFactory

/**
 * Process all elements of a List, [ChunkedList] or [Chunkable] with the chunk callback.
 */
@AnyThread
fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>?, @AnyThread callback: ChunkCallback<T>): Boolean =
    processChunks(response, data, ChunkCallbackIndexed<T> { element, last, chunk, _ -> callback.invoke(element, last, chunk) })

/**
 * Process all elements of a List, [ChunkedList] or [Chunkable] with the chunk callback.
 */
@AnyThread
@OptIn(InternalRenbezaApi::class)
fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>?, @AnyThread callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(response, data, chunk(data), callback)

/**
 * Process all elements of a List, [ChunkedList] or [Chunkable] with the chunk callback.
 */
@AnyThread
@OptIn(InternalRenbezaApi::class)
fun <T> Chunkable.processChunks(list: List<T>?, @AnyThread callback: ChunkCallback<T>): Boolean =
    processChunks(this, list, chunk(list), ChunkCallbackIndexed<T> { element, last, chunk, _ -> callback.invoke(element, last, chunk) })

/**
 * Process all elements of a List, [ChunkedList] or [Chunkable] with the chunk callback.
 */
@AnyThread
@OptIn(InternalRenbezaApi::class)
fun <T> Chunkable.processChunks(list: List<T>?, @AnyThread callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(this, list, chunk(list), callback)

/**
 * Process all elements of a List or the given chunk with chunk callback.
 *
 * If the element callback aborts this method returns without calling [Chunkable.processChunk].
 */
@AnyThread
@InternalRenbezaApi
fun <T> processChunks(chunkable: Chunkable, list: List<T>?, chunk: ChunkedList.Chunk?, @AnyThread callback: ChunkCallback<T>): Boolean =
    processChunks(chunkable, list, chunk, ChunkCallbackIndexed<T> { element, last, _, _ -> callback.invoke(element, last, chunk) })

/**
 * Process all elements of a List or the given chunk with chunk callback.
 *
 * If the element callback aborts this method returns without calling [Chunkable.processChunk].
 * Returns false while further chunks are pending.
 */
@AnyThread
@InternalRenbezaApi
fun <T> processChunks(chunkable: Chunkable, list: List<T>?, chunk: ChunkedList.Chunk?, @AnyThread callback: ChunkCallbackIndexed<T>): Boolean {
    // A null list delivers nothing and returns true.
    if (list != null) {
        val lastIndex = list.lastIndex
        // Shifts positions into indexes of the complete result, e.g. a chunk starting at 50
        // reports its first element as 50.
        val offset = chunk?.start ?: 0
        for (index in 0..lastIndex) {
            // A callback returning false aborts: true is returned and no further chunk is
            // requested.
            if (!callback.invoke(list[index], index==lastIndex, chunk, index + offset)) {
                return true
            }
        }
        // The next chunk is requested only if this one is not last. False tells the caller that
        // the result is still incomplete and further chunks will arrive.
        if (chunk != null && !chunk.last && chunkable.processChunk(chunk)) {
            return false
        }
    }
    // True means processing ended here: unchunked list, last chunk, an abort, or processChunk
    // declining.
    return true
}

/**
 * Chunk of a [ChunkedList.Chunk], [ChunkedList] or [ChunkedListAction], else null.
 */
fun chunk(chunked: Any?): ChunkedList.Chunk? {

    if (chunked is ChunkedList.Chunk) return chunked
    if (chunked is ChunkedList<*>) return chunked.chunk
    // Null until the action has received the last element of its first chunk, and null again after
    // onResult.
    if (chunked is ChunkedListAction<*>) return chunked.chunk

    return null

}

/**
 * Whether the given object has a chunk or is a chunked [Chunkable].
 */
fun chunked(chunked: Any?): Boolean =
    chunk(chunked)!=null || (chunked as? Chunkable)?.chunked == true

@AnyThread
fun <T> processChunks(request: Request, result: List<T>?, @AnyThread callback: ChunkCallback<T>): Boolean =
    processChunks(request, result, ChunkCallbackIndexed<T> { element, last, chunk, _ -> callback.invoke(element, last, chunk) })

/**
 * The chunk comes from the result itself, so a plain List is processed as a single piece.
 */
@AnyThread
@OptIn(InternalRenbezaApi::class)
fun <T> processChunks(request: Request, result: List<T>?, @AnyThread callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(request, result, chunk(result), callback)

@InternalRenbezaApi
fun <T> asChunked(chunkable: Chunkable, list: List<T>): ChunkedList<T> =
    ChunkedListFactory.createChunkedList(chunkable, list)

fun <T> Collection<T>?.asChunked(chunkable: Chunkable, start: ChunkedList.Chunk? = null, end: ChunkedList.Chunk? = null, capped: Boolean = false): ChunkedList<T> =
    ChunkedListFactory.createChunkedList(chunkable, this, start, end, capped)

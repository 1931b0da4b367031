/*
 * Same as ChunkCallback, plus the element's index within the complete result.
 */
package io.renbeza.client

import io.renbeza.client.meta.HandledThread

public fun interface ChunkCallbackIndexed<T> {

    @HandledThread
    fun invoke(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean;

}

/*
 * Receives each element with its chunk; returning false stops further processing.
 */
package io.renbeza.client

import io.renbeza.client.meta.HandledThread

public fun interface ChunkCallback<T> {

    @HandledThread
    fun invoke(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?): Boolean;

}

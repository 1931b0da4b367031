/*
 * Deprecated consumer taking each element, a last-in-chunk flag and chunk.
 */
package io.renbeza.client

import androidx.annotation.AnyThread

@Deprecated("")
public interface ChunkConsumer<T> {

    @AnyThread
    fun accept(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?): Boolean;

}

/*
 * Deprecated consumer like ChunkConsumer, plus the element's index in the result.
 */
package io.renbeza.client

import androidx.annotation.AnyThread

@Deprecated("")
public interface ChunkConsumerIndexed<T> {

    @AnyThread
    public fun accept(element: T, lastInChunk: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean;

}

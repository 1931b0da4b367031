package io.renbeza.client

import androidx.annotation.AnyThread

/**
 * A source whose result may be delivered in chunks.
 */
interface Chunkable {

    val processChunkAttempted: Long?

    /**
     * Requests processing of the chunk following [current].
     * Returns true if further chunks will be delivered.
     */
    @AnyThread
    fun processChunk(current: ChunkedList.Chunk): Boolean

    /**
     * Indicates the result is chunked.
     */
    val chunked: Boolean

}

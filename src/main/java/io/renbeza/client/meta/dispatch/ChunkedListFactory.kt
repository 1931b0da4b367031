package io.renbeza.client.meta.dispatch

import io.renbeza.client.Chunkable
import io.renbeza.client.textOutput
import io.renbeza.client.ChunkedList
import io.renbeza.client.OutputType
import io.renbeza.client.Request
import io.renbeza.client.chunk

/**
 * Makes the [ChunkedList]s the chunks of a result are delivered as.
 */
object ChunkedListFactory {

    /** [list] as a chunked list of [chunkable], with the chunk it came in, or as one whole chunk. */
    @JvmStatic
    fun <T> createChunkedList(chunkable: Chunkable, list: List<T>): ChunkedList<T> =
        list as? ChunkedList<T> ?: ChunkedListImpl(list, chunk(list) ?: ChunkInfo(0, 0, list.size, list.size, true, false), chunkable)

    /**
     * [items] as a chunked list of [chunkable] that spans from the chunk [start] to the chunk
     * [end]; [capped] when further chunks were declined.
     */
    @JvmStatic
    fun <T> createChunkedList(chunkable: Chunkable, items: Collection<T>?, start: ChunkedList.Chunk?, end: ChunkedList.Chunk?, capped: Boolean): ChunkedList<T> {
        val list = items?.toList().orEmpty()
        val from = start?.start ?: 0
        val chunk = ChunkInfo(end?.chunk ?: 0, from, from + list.size, list.size, end?.last ?: true, capped || end?.capped == true)
        return ChunkedListImpl(list, chunk, chunkable)
    }

    /** A chunk of a chunked result. */
    data class ChunkInfo(
        override val chunk: Int,
        override val start: Int,
        override val end: Int,
        override val size: Int,
        override val last: Boolean,
        override val capped: Boolean,
    ) : ChunkedList.Chunk {
        override fun compareTo(other: ChunkedList.Chunk): Int = compareValuesBy(this, other, ChunkedList.Chunk::chunk, ChunkedList.Chunk::start)
    }

    private class ChunkedListImpl<T>(private val items: List<T>, override val chunk: ChunkedList.Chunk, chunkable: Chunkable) : ChunkedList<T>, List<T> by items {

        override val requestId: String = (chunkable as? Request)?.id ?: ""

        override val requestCode: Long? = (chunkable as? Request)?.requestCode

        override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())

        override fun toString(): String = "$items@$chunk"
    }
}

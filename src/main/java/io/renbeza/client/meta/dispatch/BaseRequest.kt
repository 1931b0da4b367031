package io.renbeza.client.meta.dispatch

import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.MessageEnvelope

/**
 * What a chunked result is asked for through, a request or the callback awaiting a response: its
 * id stands at the chunk it is at, and the chunk following one delivered is fetched through the
 * [T] that [forChunk] makes. Failures to ask for a chunk carry the detailed code [chunkCode].
 */
abstract class BaseRequest<T>(private val chunkCode: Int) : Chunkable {

    /** When the following chunk was last asked for; negated when that failed. */
    @Volatile
    final override var processChunkAttempted: Long? = null
        private set

    @Volatile
    private var released = false

    /** Whether this is done with, so it takes no further chunk. */
    abstract val disposed: Boolean

    /** The id of the request, at the chunk it stands at. */
    abstract fun requestId(): MessageEnvelope

    /** The chunk the id stands at, or null when the result is not chunked. */
    open fun currentChunk(): Chunk? = requestId().chunk

    override val chunked: Boolean get() = currentChunk() != null

    /** Whether the chunk at [current] may be asked for: not after an attempt failed. */
    open fun acceptChunk(current: Chunk): Boolean = (processChunkAttempted ?: 0L) >= 0L

    /** What fetches the chunk at [current] of the request [requestId]; null when nothing does. */
    abstract fun forChunk(requestId: MessageEnvelope, current: Chunk): T?

    /**
     * What fetches the chunk following [chunk], delivered to [request]; else the failure why
     * nothing does: no request, the last chunk, a chunk not accepted or this released.
     */
    fun resolveChunk(request: ManagedRequest?, chunk: ChunkedList.Chunk): Pair<T?, ClientFailure?> {
        val at = currentChunk()
        // The chunk counter goes up by one per chunk, see ResponseCallback.advanceChunk.
        val cursor = Chunk((at?.value ?: 0) + 1, chunk.size, tail = !chunk.last, category = at?.category)
        val reason = when {
            released || disposed -> "disposed"

            request == null -> "!request"
            chunk.last || chunk.capped -> "last chunk: $chunk"
            !acceptChunk(cursor) -> "!accepted: $cursor"
            else -> null
        }
        val next = if (reason == null) forChunk(requestId(), cursor) else null
        val now = System.currentTimeMillis()
        processChunkAttempted = if (next != null) now else -now
        return if (next != null) next to null
        else null to ClientFailure(requestIdentity = requestId(), code = 310, detailedCode = chunkCode, message = "cannot process chunk, ${reason ?: "!next: $cursor"}")
    }

    /**
     * [data] as it is delivered, with the failure it is instead: a list of a [chunkable] result
     * becomes a chunked list of this.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <D> prepare(data: D, chunkable: Boolean): Pair<D, ClientFailure?> = when {
        data is ClientFailure -> data to data
        chunkable && data is List<*> -> ChunkedListFactory.createChunkedList(this, data) as D to null
        else -> data to null
    }

    /** Lets go of this: no further chunk is asked for through it. */
    open fun release() {
        released = true
    }
}

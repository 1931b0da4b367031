/*
 * Collects elements across successive chunk deliveries and hands them over once as a single
 * ChunkedList. Each onSuccess call appends one chunk's elements through a callback passed to
 * processChunks, records the chunk of the final element, and asks shouldContinue whether another
 * chunk should be requested. When processChunks reports that no more chunks are pending, onResult
 * receives the accumulated list and the state is reset. items and chunk carry over between
 * onSuccess calls, and onFailure clears them.
 */
package io.renbeza.client

import androidx.annotation.CallSuper
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.dispatch.Await

/**
 * Accumulates the elements of all chunks of a result and hands them over as one [ChunkedList].
 */
abstract class ChunkedListAction<T>: Action<List<T>>, RequestHandler {

    private var items: ArrayList<T>? = null
    private var requestCode: Long? = null
    val size: Int get() = items?.size ?: 0
    var chunk: ChunkedList.Chunk? = null
        private set

    @CallSuper
    @HandledThread
    override fun onRequest(request: Request) {
        requestCode = request.requestCode
    }

    /**
     * Implement to determine if successive chunks should be processed.
     */
    @HandledThread
    open fun shouldContinue(size: Int, chunk: ChunkedList.Chunk) =
        true

    @Deprecated("")
    open fun shouldContinueOld(size: Int, chunk: ChunkedList.Chunk) =
        true

    /**
     * Implement to process the [ChunkedList].
     */
    @HandledThread
    abstract fun onResult(request: Request, result: ChunkedList<T>);

    fun getItems(): ArrayList<T>? =
        items

    fun setItems(items: ArrayList<T>?) {
        this.items = items
    }

    @HandledThread
    final override fun onSuccess(request: Request, result: List<T>) {

        // This list is created only for the first chunk, and later chunks append to it.
        if (items==null) {
            items = ArrayList(result.size)
        }

        var shouldContinue = true

        val accumulate = ChunkCallbackIndexed<T> { element, last, chunk, _ ->

            items?.add(element)

            if (last) {
                this@ChunkedListAction.chunk = chunk
                // With a null chunk or a last chunk, the callback returns false on the final
                // element, so processChunks requests nothing more.
                if (chunk!=null && !chunk.last) {
                    shouldContinue = this@ChunkedListAction.shouldContinue(size, chunk)
                    shouldContinue
                } else {
                    false
                }
            } else {
                true
            }
        }

        // This returns false when processChunk has requested a further chunk, so the result is
        // held until a later onSuccess call.
        val shouldNotify = (request as Chunkable).processChunks(result, accumulate)

        if (shouldNotify) {
            val items = this.items
            val lastChunk = this.chunk
            // capped is true if shouldContinue declined more chunks, for example returning false
            // after chunk 2 of 5, or if the last chunk reports capped.
            onResult(request, items.asChunked(request, end = lastChunk, capped = !shouldContinue || lastChunk?.capped==true))
            // Resetting the state means the next request starts with a fresh list.
            this.items=null
            this.chunk=null
        }

    }

    @HandledThread
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Any elements accumulated so far are discarded.
        this.items=null
        this.chunk=null
        super<Action>.onFailure(manager, request, failure)
    }

    override fun toString(): String =
        Await.describe(this, "ChunkedListAction", requestCode, "size: $size")

}

package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request

/**
 * A list action that collects the chunks of its result, up to [limit] items, and hands the whole
 * list, or the failure, to [callback].
 */
abstract class PagedRequest<T> @JvmOverloads constructor(
    private val callback: CallerCallback<List<T>>,
    private val limit: Int = Int.MAX_VALUE,
) : ChunkedListAction<T>() {

    /** Further chunks are asked for only while fewer than [limit] items arrived. */
    override fun shouldContinue(size: Int, chunk: ChunkedList.Chunk): Boolean = size < limit

    override fun onResult(request: Request, result: ChunkedList<T>) {
        callback(result, null)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        callback(null, failure)
    }
}

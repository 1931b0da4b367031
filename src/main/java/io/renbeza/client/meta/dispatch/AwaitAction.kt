package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.Failure
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import kotlinx.coroutines.CancellableContinuation

/**
 * The action a suspending Caller.call builds and launches with [Await.call]: its result resumes the
 * suspended call, its failure is thrown there, and a null result too, as [Outcome.NullResult].
 */
abstract class AwaitAction<R> : Action<R> {

    /** The suspended call; its context runs what the action launches on the call's behalf. */
    @Volatile
    var continuation: CancellableContinuation<R & Any>? = null

    /** The request code the action was launched with. */
    var requestCode: Long? = null

    /** Whether the suspended call still waits for the result. */
    val alive: Boolean get() = continuation?.isActive == true

    override fun onSuccess(request: Request, result: R) =
        continuation.settle(if (result != null) Result.success(result) else Result.failure(Outcome.NullResult.nullResult))

    /** Throws the exception of [failure] in the suspended call. */
    fun onFailure(request: Request?, failure: Failure) = continuation.settle(Result.failure(failure.asFailureException(request)))

    /** Describes the action as its [call] with [details], see [Await.describe]. */
    fun describe(call: String, details: Any?): String = Await.describe(this, call, requestCode, details)
}

/**
 * The list action a suspending Caller.call launches with [Await.callList]: collects the chunks of
 * the result, up to [limit] items, and resumes the suspended call with the whole list.
 */
abstract class AwaitListAction<T>(private val limit: Int = Int.MAX_VALUE) : ChunkedListAction<T>() {

    @Volatile
    var continuation: CancellableContinuation<List<T>>? = null

    var requestCode: Long? = null

    override fun shouldContinue(size: Int, chunk: ChunkedList.Chunk): Boolean = size < limit

    override fun onResult(request: Request, result: ChunkedList<T>) = continuation.settle(Result.success(result))

    /** Throws the exception of [failure] in the suspended call. */
    fun onFailure(request: Request?, failure: Failure) = continuation.settle(Result.failure(failure.asFailureException(request)))

    /** Describes the action as its [call] with [details], see [Await.describe]. */
    fun describe(call: String, details: Any?): String = Await.describe(this, call, requestCode, details)

    fun stringify(call: String): String = describe(call, null)
}

/** Resumes the call once, while it still waits. */
private fun <R> CancellableContinuation<R>?.settle(result: Result<R>) {
    if (this?.isActive == true) resumeWith(result)
}

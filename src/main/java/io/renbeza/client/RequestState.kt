package io.renbeza.client

/**
 * Indicates the state of a request.
 */
enum class RequestState {

    /**
     * CREATED is neither processing, complete, final nor a failure.
     */
    CREATED,

    PROCESSING,

    NOT_PROCESSED,

    /**
     * COMPLETED is the only non-final state for which complete is true. It also counts as
     * processing, so complete and processing are not mutually exclusive.
     */
    COMPLETED,

    ABORTED,

    /**
     * FAILED is the only state for which failure is true. It is also final.
     */
    FAILED,

    SUCCEEDED;


    /**
     * Indicates if this state is final or [COMPLETED].
     *
     * @return `true` if it is final or [COMPLETED], `false` otherwise
     */
    val complete: Boolean get() = final || this == COMPLETED

    /**
     * Same as [complete].
     */
    @Deprecated("Use complete instead", ReplaceWith("complete"))
    val done: Boolean get() = complete

    /**
     * Indicates if this state is being processed.
     *
     * @return `true` if it is [PROCESSING] or [COMPLETED], `false` otherwise
     */
    val processing: Boolean get() = this == PROCESSING || this == COMPLETED

    /**
     * Indicates if this request failed.
     *
     * @return `true` if it is [FAILED], `false` otherwise
     */
    val failure: Boolean get() = this == FAILED

    /**
     * Indicates if this state is final.
     *
     * @return `true` if it is [NOT_PROCESSED], [ABORTED], [SUCCEEDED] or [FAILED], `false` otherwise
     */
    val final: Boolean get() = this == NOT_PROCESSED || this == ABORTED || this == SUCCEEDED || this == FAILED
}

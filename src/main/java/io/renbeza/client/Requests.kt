/*
 * Declares read access to a client's requests: lookup of requested and processed entries by
 * request ID, lists of all of them, a processing flag, and iteration over the processed ones. The
 * query methods, unlike the processing property, are marked as callable from any thread.
 */
package io.renbeza.client

import androidx.annotation.AnyThread

interface Requests : Iterable<Processed> {

    //=============================================================================================================
    //  Individual Requests
    //=============================================================================================================

    @AnyThread
    fun requested(requestId: String): Request?

    @AnyThread
    fun processed(requestId: String?): Processed?

    val processing: Boolean

    //=============================================================================================================
    //  All Requests
    //=============================================================================================================

    @AnyThread
    fun processed(): List<Processed?>

    @AnyThread
    fun requested(): List<Request?>

    /**
     * Iteration yields non-null Processed values, while processed() returns a list whose element
     * type allows null.
     */
    @AnyThread
    override operator fun iterator(): Iterator<Processed>
}

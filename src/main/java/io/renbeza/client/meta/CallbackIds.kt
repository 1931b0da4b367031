/*
 * Holds the known callback identifiers as Int constants and gathers them into one read-only set
 * that serves both membership checks and iteration. The set is built on the first read of ids,
 * contains or the iterator; PUBLICATION mode lets concurrent first callers each build it, and one
 * result is kept. Constants are grouped by declaration, not sorted by value.
 */
package io.renbeza.client.meta

import io.renbeza.client.domain.unmodifiableSetOf
import kotlin.jvm.JvmStatic

/**
 * Collection of known callback identifiers.
 *
 * To enumerate the callback identifiers, iterate over this object.
 *
 * ```
 * for (id in CallbackIds) {
 *     println(id)
 * }
 * ```
 */
object CallbackIds : Iterable<Int> {

    const val CALLBACK_REQUEST_FOR: Int = 10
    const val CALLBACK_ON_TARGETS: Int = 5

    const val CALLBACK_ON_SUCCESS: Int = 100
    const val CALLBACK_ON_FAILURE: Int = 110

    const val CALLBACK_ON_CONNECT: Int = 20
    const val CALLBACK_ON_DISPOSE: Int = 30
    const val CALLBACK_ON_CAPABILITIES: Int = 25

    const val CALLBACK_ON_CREDENTIALS: Int = 210
    const val CALLBACK_ON_STORE: Int = 220
    const val CALLBACK_ON_AMOUNT: Int = 200

    const val CALLBACK_ON_REQUEST: Int = 300
    const val CALLBACK_ON_REQUEST_OPTIONS: Int = 310
    const val CALLBACK_ON_ABORT: Int = 320
    const val CALLBACK_ON_CARD_DATA: Int = 335
    const val CALLBACK_ON_PROCESSING: Int = 330
    const val CALLBACK_ON_COMPLETE: Int = 340
    const val CALLBACK_ON_RESULT: Int = 345
    const val CALLBACK_ON_FINAL: Int = 350

    @JvmStatic
    fun contains(id: Int): Boolean {
        // Any Int other than the eighteen listed constants, such as 0 or a negative number, gives
        // false.
        return id in ids
    }

    @JvmStatic
    val ids: Set<Int> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // A constant added above must also be listed here, or contains and iteration will not
        // report it.
        unmodifiableSetOf(
            CALLBACK_ON_TARGETS,
            CALLBACK_REQUEST_FOR,
            CALLBACK_ON_CONNECT,
            CALLBACK_ON_CAPABILITIES,
            CALLBACK_ON_DISPOSE,
            CALLBACK_ON_SUCCESS,
            CALLBACK_ON_FAILURE,
            CALLBACK_ON_AMOUNT,
            CALLBACK_ON_CREDENTIALS,
            CALLBACK_ON_STORE,
            CALLBACK_ON_REQUEST,
            CALLBACK_ON_REQUEST_OPTIONS,
            CALLBACK_ON_ABORT,
            CALLBACK_ON_PROCESSING,
            CALLBACK_ON_CARD_DATA,
            CALLBACK_ON_COMPLETE,
            CALLBACK_ON_RESULT,
            CALLBACK_ON_FINAL,
        )
    }

    /**
     * Lets a for-loop run over the object itself; it delegates to ids, so the first loop triggers
     * the lazy build.
     */
    override fun iterator(): Iterator<Int> {
        return ids.iterator()
    }

}

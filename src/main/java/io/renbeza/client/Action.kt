/*
 * Defines a Renbeza action contract: a typed result reaches onSuccess, while failures go through
 * the FailureHandler path. Parameter pairs a value with optional supportability and compatibility
 * metadata and shares one instance for bare nulls. Callback receives values for a request and can
 * abort it with a code, reason, quick flag and abort handler. ChunkableCallback adds chunk
 * processing, and Caller.Process names the blocking modes.
 */
package io.renbeza.client

import androidx.annotation.AnyThread
import androidx.annotation.CheckResult
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import java.util.Objects

/**
 * Any Action subclass producing R; Capabilities uses it as the key of its supported-action map.
 */
typealias ActionClass<R> = Class<out Action<R>>

/**
 * Describes a Renbeza action and its possible result(s).
 *
 * @param R the class of the result successfully returned by the operation described by this action.
 * @see Manager
 * @see Request
 */
interface Action<R> : FailureHandler {

    @HandledThread
    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        super.onFailure(manager, request, failure)
    }

    @HandledThread
    fun onSuccess(request: Request, result: R)

    /**
     * Marker for a [CallbackMethod] that awaits the response before returning.
     */
    interface AwaitingCallbackMethod: CallbackMethod

    @DelicateRenbezaApi
    class Parameter<out T>(val value: T, val supportability: ClientCompatibility? = null, compatibility: ClientCompatibility? = null) {

        companion object Factory {

            /**
             * Shared instance for a null value with no supportability or compatibility.
             */
            @JvmField val NULL_PARAMETER: Parameter<Nothing?> = Parameter(null)

            @Suppress("UNCHECKED_CAST")
            @JvmStatic fun <T> nullParameter(): Parameter<T> = NULL_PARAMETER as Parameter<T>

            @JvmStatic fun <T> of(value: T, supportability: ClientCompatibility? = null, compatibility: ClientCompatibility? = null): Parameter<T> {
                return when {
                    // The shared instance is reused only when all three inputs are null; of(null,
                    // S) still builds a new Parameter.
                    value == null && compatibility == null && supportability == null -> nullParameter()
                    else -> Parameter(value, supportability, compatibility)
                }
            }

        }

        @DelicateRenbezaApi
        val compatibility: ClientCompatibility? = compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL)

        override fun equals(other: Any?): Boolean {
            return when {
                other !is Parameter<*> -> false
                other === this -> true
                else -> value == other.value && supportability == other.supportability && compatibility == other.compatibility
            }
        }

        override fun hashCode() = Objects.hash(value, supportability, compatibility)

        /**
         * Examples with value 5: no metadata gives "5"; supportability S only gives "5:[S,?]";
         * compatibility C only gives "5:[?,C]"; both give "5:[S,C]".
         */
        override fun toString(): String {
            val sb: String? = supportability?.toString()
            val cmp: String?  = when (compatibility) {
                null -> if (sb != null) "$sb,?" else null
                else -> "${if (sb == null) "?" else sb},$compatibility"
            }
            return when (cmp) {
                null -> value.toString()
                else -> "$value:[$cmp]"
            }
        }

    }

    interface Caller {

        /**
         * Whether processing blocks until the request, and whether it goes on with a process.
         */
        @DelicateRenbezaApi
        enum class Process {
            NON_BLOCKING_WITH_PROCESS,
            BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            BLOCKING_UNTIL_REQUEST
        }

    }

    interface Callback<T> {

        /**
         * Returns a Boolean outcome for each delivered value.
         */
        @AnyThread
        operator fun invoke(request: Request, value: T): Boolean

        @AnyThread
        @Deprecated("Renamed to operator")
        fun accept(request: Request, value: T): Boolean

        @AnyThread
        @CheckResult
        @DelicateRenbezaApi
        fun abort(request: Request, detailedCode: Int, reason: String? = null, quick: Boolean = true, onAbort: RequestHandlerOnAbort? = null): Boolean

        /**
         * These overloads forward to the five-argument abort, filling an omitted quick with true
         * and an omitted onAbort with null.
         */
        @AnyThread
        @CheckResult
        @DelicateRenbezaApi
        fun abort(request: Request, detailedCode: Int, reason: String?, onAbort: RequestHandlerOnAbort?): Boolean = abort(request, detailedCode, reason, true, onAbort)

        @AnyThread
        @CheckResult
        @DelicateRenbezaApi
        fun abort(request: Request, detailedCode: Int, reason: String?, quick: Boolean): Boolean = abort(request, detailedCode, reason, quick, null)

        @AnyThread
        @CheckResult
        @DelicateRenbezaApi
        fun abort(request: Request, detailedCode: Int, reason: String?): Boolean = abort(request, detailedCode, reason, true, null)

        fun expires(): Long

        fun responseTo(): Int

    }

    interface ChunkableCallback<T>: Callback<T>, Chunkable {

        @AnyThread
        override fun processChunk(current: ChunkedList.Chunk): Boolean

    }

}

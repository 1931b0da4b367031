package io.renbeza.client

/**
 * The result of a call, or its failure.
 */
class Outcome<T>(val result: T?, val failure: Failure?) {

    /** Holds the throwable a successful null result is reported with, see toResult. */
    object NullResult {
        @JvmField
        val nullResult: Throwable = NoSuchElementException("null result")
    }

    override fun equals(other: Any?): Boolean =
        other is Outcome<*> && result == other.result && failure == other.failure

    override fun hashCode(): Int = (result?.hashCode() ?: 0) * 31 + (failure?.hashCode() ?: 0)

    override fun toString(): String = if (failure != null) "Outcome[!$failure]" else "Outcome[$result]"

}

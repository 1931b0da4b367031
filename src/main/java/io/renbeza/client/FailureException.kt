package io.renbeza.client

import io.renbeza.client.meta.util.CauseSupport

/**
 * An exception resulting from a [Failure] outcome. A failure exception can be [unpacked][.getFailure]
 * to access the failure outcome.
 *
 * The exception message is the failure message (if present), else the support code.
 * Note that the exception and failure message differ in many cases.
 *
 * @property request The originating request.
 * @property failure Failure.
 * @property message Failure message, or the support code if not available.
 * @property localizedMessage Failure message meant to be reported to the user.
 * @property stackTrace Failure stack trace.
 * @property cause Optional error of the failure.
 */
class FailureException(
    val request: Request?,
    val failure: Failure
) : RuntimeException(
    // Try to provide a meaningful exception message, default to support code
    failure.message.ifNotAvailable { failure.supportCode() }, failure.error), Output {

    // Set by the constructor to the failure message, or to the support code when that message is
    // not available. It is not the user-facing text.
    override val message: String?
        get() = super.message

    // Unlike message, this is the user-facing failure message and may be null.
    override fun getLocalizedMessage(): String? = failure.failureMessage

    override fun getStackTrace(): Array<StackTraceElement> = super.getStackTrace()

    // Mutability follows the wrapped failure, which holds all the state.
    override fun immutable(): Boolean = failure.immutable()

    /**
     * Unique identifier code related to this failure.
     */
    fun supportCode(): String = failure.supportCode()

    /**
     * Unique identifier code related to this failure.
     */
    fun supportCode(includeCallbackId: Boolean): String = failure.supportCode(includeCallbackId)

    // Every output variant forwards to the failure, so the exception and its failure render the
    // same output.
    override fun <T> toOutput(type: OutputType<T>): T? = failure.toOutput(type)

    override fun <T> toOutput(type: OutputType<T>, index: Int?): T? = failure.toOutput(type, index)

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean): T? = failure.toOutput(type, alternate)

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?): T? =
        failure.toOutput(type, alternate, index)

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? =
        failure.toOutput(type, alternate, index, logLevel, tag)

    /**
     * The message in a `toString()`. The message contains the support code.
     */
    override fun toString(): String {
        // The support code is fetched once and used both as the fallback and in the containment
        // check.
        val supportCode = supportCode()
        // When the message falls back to the support code, it already contains the code, so no
        // prefix is added below.
        val m = message.ifNotAvailable { supportCode }

        // Prefixes the support code unless the message already contains it, ignoring case. For
        // example, code S and message "Timeout" give "io.renbeza.client.FailureException: S -
        // Timeout".
        return (FailureException::class.java.getName() + ": "
                + (if (m.contains(
                        supportCode,
                        true
                    )
                ) "" else "$supportCode - ") + m)
    }

    operator fun <R : Any> get(type: Class<R>): R? = failure[type]

    // Searches from cause, which is the failure's error passed to the constructor.
    fun <T : Throwable> contains(type: Class<T>): Boolean = CauseSupport.containsCause(cause, type)

    companion object {
        @Deprecated("")
        const val VERSION = 1L
    }
}

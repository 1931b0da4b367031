package io.renbeza.client

import io.renbeza.client.meta.DelicateRenbezaApi
import java.util.Locale

/**
 * A failure gives access to an error code, various information codes and messages through a
 * unified interface.
 *
 *
 * The most useful fields are the message and the output. A failure message *can be localized*.
 *
 *
 * Failure details contains information for debugging about the failure.
 *
 *
 * A failure also has a unique identifier that can be used by support to give insight about
 * the failure reason. This code is accessible through the [supportCode].
 *
 */
interface Failure : Output {
    /**
     * Failure meant to be reported to the user, if possible, including details of the root cause (if any).
     *
     * @param locale Locale to use, `null` for the default locale.
     */
    fun failureMessage(locale: Locale?): String? {
        // Defaults to including the root cause details, so the message may carry the nested
        // failure's message and support code.
        return failureMessage(true, locale)
    }

    /**
     * Failure meant to be reported to the user, if possible.
     * Use the default `locale`.
     *
     * @param rootCause Whether to append details (message and support code) of the root cause (if any).
     */
    fun failureMessage(rootCause: Boolean): String? {
        // A null locale selects the default locale.
        return failureMessage(rootCause, null)
    }

    /**
     * Failure meant to be reported to the user, if possible.
     *
     * @param rootCause Whether to append details (message and support code) of the root cause (if any).
     */
    fun failureMessage(rootCause: Boolean, locale: Locale?): String?

    /**
     * The origin of this failure.
     *
     * @return The origin of this failure.
     */
    val origin: Tier

    /**
     * The optional error. This information is useful for debugging, not to show to the cashier.
     *
     * @return The error, or `null`.
     */
    val error: Throwable?

    /**
     * An optional auxiliary value related to the failure.
     *
     * @return The value, or `null`.
     */
    val value: Any?

    /**
     * Response code of this failure.
     *
     * @return The code value.
     */
    val code: Int

    /**
     * An optional failure code to add additional details to the [error code][.getCode].
     *
     * @return The code value, or `null`.
     */
    val detailedCode: Int?

    /**
     * When a failure occurs, an optional originating call back identifier.
     *
     * @return The call back identifier.
     */
    val callbackId: Int?

    /**
     * When a failure occurs, an optional numerical originating request identifier.
     *
     * @return The request code, or `null`.
     */
    val requestCode: Long?

    /**
     * When a failure occurs, an optional originating request identifier.
     *
     * @return The request identifier, or `null`.
     */
    val requestId: String?

    /**
     * Failure meant to be reported to the user, if possible.
     *
     * @return The message or `null`.
     */
    val failureMessage: String?

    /**
     * Failure meant programmers only. The message contains technical information and cannot be
     * presented to users.
     *
     * @return The message.
     */
    val message: String

    /**
     * Version related to this failure.
     *
     * @return Version.
     */
    val version: String

    /**
     * Full version related to this failure.
     *
     * @return Full version.
     */
    val fullVersion: String

    /**
     * Get a unique identifier code related to this failure and the call. This code is supposed to be
     * used in support requests.
     */
    @DelicateRenbezaApi
    fun supportCode(): String {
        // Leaves out the callback id by default.
        return supportCode(false)
    }

    /**
     * Get a unique identifier code related to this failure and the call. This code is supposed to be
     * used in support requests.
     *
     * @param includeCallbackId Include optional [callback id][.getCallbackId]
     * to the support code.
     */
    @DelicateRenbezaApi
    fun supportCode(includeCallbackId: Boolean): String

    /** Related object of the specified type, or `null`. */
    operator fun <R : Any> get(type: Class<R>): R?

    fun raiseFailureException(): Nothing

    /**
     * The Nothing return type means this call never completes normally.
     */
    fun raiseFailureException(request: Request?): Nothing

    fun asFailureException(): FailureException

    fun asFailureException(request: Request?): FailureException

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}

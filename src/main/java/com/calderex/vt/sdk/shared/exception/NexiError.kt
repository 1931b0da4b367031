/*
 * Defines an error that carries a numeric code and a message, can be thrown as a Throwable, and
 * can be serialized with kotlinx.serialization. The companion object holds one shared instance for
 * each known NexiErrorId. fromId turns a numeric code back into a class reference, so codes that
 * arrive as plain integers can be related to the known errors.
 */
package com.calderex.vt.sdk.shared.exception

import com.calderex.vt.sdk.shared.enums.NexiErrorId
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/**
 * Nexi Developer SDK error.
 *
 * @property id Error code. Check [NexiErrorId] for a list of known error codes.
 * @property message Error description.
 */
@Serializable
class NexiError(
    val id: Int,
    override val message: String,
) : Throwable() {
    /**
     * Compares by id and message instead of by identity, which is Throwable's default. A
     * separately built or deserialized error with the same code and text therefore equals the
     * matching companion instance. The cause and stack trace are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NexiError) return false
        return id == other.id && message == other.message
    }

    /**
     * Hashes the same two fields that equals compares, so equal errors hash alike. For id 3 the
     * result is 93 plus the message hash, and Int overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + message.hashCode()
        return result
    }

    /**
     * Each instance here is created once, when the companion is first used. Throwing one of them
     * reuses that single object along with the stack trace recorded at that moment.
     */
    companion object {
        val Unauthorized = NexiError(
            id = NexiErrorId.UNAUTHORIZED.value,
            message = "You're not allowed to perform this action.'",
        )

        val NoActiveTerminal = NexiError(
            id = NexiErrorId.NO_ACTIVE_TERMINAL.value,
            message = "You must select a terminal to do this.",
        )

        val InvalidParameters = NexiError(
            id = NexiErrorId.INVALID_PARAMETERS.value,
            message = "One or more of the provided parameters are invalid.",
        )

        val NotAllowed = NexiError(
            id = NexiErrorId.NOT_ALLOWED.value,
            message = "This action is not allowed.",
        )

        val NoDataSource: NexiError = NexiError(
            id = NexiErrorId.NO_DATA_SOURCE.value,
            message = "The Partner service does not have a valid data source.",
        )

        val NoDelegate: NexiError = NexiError(
            id = NexiErrorId.NO_DELEGATE.value,
            message = "The Partner service does not have a valid delegate.",
        )

        val Serialization: NexiError = NexiError(
            id = NexiErrorId.SERIALIZATION.value,
            message = "Serialization failed.",
        )

        val IllegalArgument: NexiError = NexiError(
            id = NexiErrorId.ILLEGAL_ARGUMENT.value,
            message = "Illegal argument.",
        )

        val UnknownCommand: NexiError = NexiError(
            id = NexiErrorId.UNKNOWN_COMMAND.value,
            message = "The command you've sent is not known.",
        )

        val HandshakeFailed: NexiError = NexiError(
            id = NexiErrorId.HANDSHAKE_FAILED.value,
            message = "Failed to properly handshake.",
        )

        val NoResponse: NexiError = NexiError(
            id = NexiErrorId.NO_RESPONSE.value,
            message = "We didn't receive a proper response.",
        )

        val NotReady: NexiError = NexiError(
            id = NexiErrorId.NOT_READY.value,
            message = "The Partner service is not fully ready yet.",
        )

        @Suppress("ktlint:standard:max-line-length")
        fun fromId(id: Int): KClass<out NexiError> {
            // Checks the id against each known code in turn and returns on the first match. Any id
            // that is not listed ends in IllegalArgumentException instead of a default value.
            return when {
                id == NexiErrorId.NO_ACTIVE_TERMINAL.value -> NoActiveTerminal::class
                id == NexiErrorId.UNAUTHORIZED.value -> Unauthorized::class
                id == NexiErrorId.INVALID_PARAMETERS.value -> InvalidParameters::class
                id == NexiErrorId.NOT_ALLOWED.value -> NotAllowed::class
                id == NexiErrorId.NO_DATA_SOURCE.value -> NoDataSource::class
                id == NexiErrorId.NO_DELEGATE.value -> NoDelegate::class
                id == NexiErrorId.SERIALIZATION.value -> Serialization::class
                id == NexiErrorId.ILLEGAL_ARGUMENT.value -> IllegalArgument::class
                id == NexiErrorId.UNKNOWN_COMMAND.value -> UnknownCommand::class
                id == NexiErrorId.HANDSHAKE_FAILED.value -> HandshakeFailed::class
                id == NexiErrorId.NO_RESPONSE.value -> NoResponse::class
                id == NexiErrorId.NOT_READY.value -> NotReady::class
                else -> throw IllegalArgumentException("Unknown error ID: $id")
            }
        }
    }
}

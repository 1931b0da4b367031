package io.renbeza.client.meta.protocol

/** A message that cannot be written or read. */
class MessageException(val envelope: Envelope?, message: String?, cause: Throwable? = null) : Exception(message, cause) {

    /** The id of the message concerned, if known. */
    val id: MessageId2?
        get() = envelope?.id

}

/** No reply to [envelope] arrived within [timeout] ms. */
class TimeoutError(val envelope: Envelope, val timeout: Long) : Exception("$timeout ms: $envelope") {

    val id: MessageId2
        get() = envelope.id

}

/** The connection closed while replies were pending. */
open class CloseReason(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** A value that cannot be written into a message, such as one no bundle can hold. */
class SerializeException(message: String?, cause: Throwable? = null) : IllegalArgumentException(message, cause)

/** Data of a message from the Renbeza app that cannot be read, thrown where a reply is decoded. */
class ParseException(message: String?, cause: Throwable? = null) : Exception(message, cause)

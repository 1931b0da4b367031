package com.calderex.vt.sdk.shared.enums

enum class NexiErrorId(val value: Int)  {
    UNKNOWN(0),
    UNAUTHORIZED(1),
    NO_ACTIVE_TERMINAL(2),
    INVALID_PARAMETERS(3),
    NOT_ALLOWED(4),

    /**
     * These entries all share 5, and from() keeps the last match, so from(5) always returns
     * CUSTOM.
     */
    NO_DATA_SOURCE(5),
    NO_DELEGATE(5),
    SERIALIZATION(5),
    ILLEGAL_ARGUMENT(5),
    UNKNOWN_COMMAND(5),
    HANDSHAKE_FAILED(5),
    NO_RESPONSE(5),
    NOT_READY(5),
    CUSTOM(5);

    companion object {
        // Static

        /**
         * Resolves the errorId related to the given Int value.
         *
         * @param value is the errorId value.
         * @return the errorId related to its value.
         */
        fun from(value: Int):  NexiErrorId {
            // Values with no entry, such as 6 or -1, resolve to UNKNOWN, the same as 0.
            var  nexiErrorId = UNKNOWN

            for (entry in  NexiErrorId.entries) {
                if (entry.value == value) {
                    nexiErrorId = entry
                }
            }

            return nexiErrorId
        }
    }
}

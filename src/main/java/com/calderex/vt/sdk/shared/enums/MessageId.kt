package com.calderex.vt.sdk.shared.enums

/**
 * MessageId
 *
 *
 * Model all message types for async communication protocol.
 */
enum class MessageId(val value: Int) {
    // ##########################################
    // ### Payment Messages
    // ##########################################

    _UNUSED_AUTHORIZE(0x00000001),
    PURCHASE(0x00000002),
    REFUND(0x00000003),
    REVERSAL(0x00000004),
    INFORMATION(0x00000005),

    // ##########################################
    // ### System Messages
    // ##########################################

    SYS_PING(0x00000064),
    SYS_PONG(0x00000065),
    SYS_LAUNCH(0x00000066),
    SYS_ERROR(0x00000067),
    SYS_HANDSHAKE_REQUEST(0x00000068),
    SYS_HANDSHAKE_RESPONSE(0x00000069),

    // ##########################################
    // ### Custom Messages
    // ##########################################

    CUSTOM(0x000000C8),

    // ##########################################
    // ### Message Parts IDs
    // ##########################################

    PAYLOAD(0xC0DE),
    /**
     * Part IDs resolve through from() like message types, so their values must not collide with
     * any message value.
     */
    IV(0xBEEF),
    ID(0xBABE),

    // Fallback for unknown values.

    UNKNOWN(0xDEAD),
    /**
     * Only 0xFFFF resolves to NONE, while every unlisted value falls back to UNKNOWN.
     */
    NONE(0xFFFF),
    ;

    companion object {
        // Static

        /**
         * Resolves a MessageId with respect to its value.
         *
         * @param value is the MessageId value of the Message.
         * @return the MessageId related to its int value.
         */
        fun from(value: Int): MessageId {
            var messageId = UNKNOWN

            // No early exit: the last matching entry wins, which holds only while every value in
            // this enum stays unique.
            for (entry in entries) {
                if (entry.value == value) {
                    messageId = entry
                }
            }

            return messageId
        }
    }
}

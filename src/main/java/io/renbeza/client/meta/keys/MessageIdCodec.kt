package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

object MessageIdCodec {

    /**
     * Parses a "variant-code" text into a message id, or returns null if it is malformed.
     */
    fun parseMessageId(name: String): MessageId2? {

        // With limit 2, everything after the first dash stays in the code part, so "3-4-5" fails
        // toInt and yields null.
        val parts = name.split("-", limit = 2)

        if (parts.size == 2) {

            return try {
                val variant = parts[0].toInt()
                val code = parts[1].toInt()
                MessageId2(code, variant)
            } catch (ex: Exception) {
                null
            }

        } else {
            return null
        }

    }

    fun formatMessageId(messageId: MessageId2): String {

        // Variant comes first, the reverse of the MessageId2(code, variant) call in
        // parseMessageId. Code 500 with variant 10 gives "10-500", which parses back.
        return "${messageId.variant}-${messageId.code}"

    }


    /**
     * Hook for registering a module with [size] message identifiers; it has no effect.
     */
    fun configure(module: MessageIdCollection, size: Int) {
    }

}

/*
 * Defines the ids of the request and event types as one module of message ids, each built as a
 * MessageId2 whose variant is the shared value 10. The companion object RequestTypeIds implements
 * MessageIdCollection, so iterating it walks the fixed set of ids. Named accessor functions return
 * the individual codes. Its init block hands the module to MessageIdCodec.
 */
package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

interface MessageIds {

    companion object RequestTypeIds : MessageIdCollection {

        private const val SIZE = 10

        /**
         * Each copy keeps the code of the DefaultMessageIds entry but replaces its variant with
         * 10, so these ids belong to this module like the codes below.
         */
        val PRIMARY_ID = DefaultMessageIds.PRIMARY_ID.copy(variant = SIZE)
        val SECONDARY_ID = DefaultMessageIds.SECONDARY_ID.copy(variant = SIZE)
        val TERTIARY_ID = DefaultMessageIds.TERTIARY_ID.copy(variant = SIZE)
        val QUATERNARY_ID = DefaultMessageIds.QUATERNARY_ID.copy(variant = SIZE)

        /**
         * Traced through MessageIdCodec, CODE_500 formats as "10-500", and parsing "10-500" gives
         * back MessageId2(500, 10).
         */
        val CODE_500 = MessageId2(500, SIZE)
        val CODE_1000 = MessageId2(1000, SIZE)
        val CODE_2000 = MessageId2(2000, SIZE)
        val CODE_2100 = MessageId2(2100, SIZE)
        val CODE_3000 = MessageId2(3000, SIZE)
        val CODE_4000 = MessageId2(4000, SIZE)
        val CODE_8000 = MessageId2(8000, SIZE)
        val CODE_10000 = MessageId2(10000, SIZE)
        val CODE_10010 = MessageId2(10010, SIZE)
        val CODE_10100 = MessageId2(10100, SIZE)
        val CODE_10200 = MessageId2(10200, SIZE)

        /**
         * The transaction actions and the events of their requests, one code each: card data
         * 500, payment 1000, loyalty 2000 with its loyalty token 2100, refund 3000, cancel 4000,
         * pending processing 8000, and the queries from 10000 on.
         */
        fun cardData() = CODE_500
        fun paymentTransaction() = CODE_1000
        fun loyaltyTransaction() = CODE_2000
        fun loyaltyToken() = CODE_2100
        fun refundTransaction() = CODE_3000
        fun cancelTransaction() = CODE_4000
        fun processPendingTransaction() = CODE_8000
        fun getTransaction() = CODE_10000
        fun getReceipt() = CODE_10010
        fun getTransactions() = CODE_10100
        fun getBatches() = CODE_10200

        /** The invocation slot of the card, which the card data event fills. */
        val CARD get() = cardData()

        /**
         * Lists the eleven codes and the four copied ids. Because this is a set, any equal ids
         * would collapse into one entry.
         */
        private val ALL_IDS = setOf(
            CODE_1000,
            CODE_2000,
            CODE_2100,
            CODE_3000,
            CODE_4000,
            CODE_8000,
            CODE_500,
            CODE_10000,
            CODE_10010,
            CODE_10100,
            CODE_10200,
            PRIMARY_ID,
            SECONDARY_ID,
            TERTIARY_ID, QUATERNARY_ID
        )

        /**
         * Returns the shared variant 10, not the number of ids in the set.
         */
        override fun size(): Int = SIZE

        override val messageIds: Set<MessageId2>
            get() = ALL_IDS


        init {

            MessageIdCodec.configure(this, 15)

        }

    }


}

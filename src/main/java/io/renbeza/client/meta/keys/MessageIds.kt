package io.renbeza.client.meta.keys

import io.renbeza.client.meta.protocol.MessageId2

interface MessageIds {

    companion object RequestTypeIds : MessageIdCollection {

        /**
         * SIZE is the variant of every identifier here and is also what size() returns, so
         * CODE_500 formats as "10-500".
         */
        private const val SIZE = 10

        /**
         * The copies keep the base codes but move them to variant 10.
         */
        val PRIMARY_ID = BaseMessageIds.PRIMARY_ID.copy(variant = SIZE)
        val SECONDARY_ID = BaseMessageIds.SECONDARY_ID.copy(variant = SIZE)
        val TERTIARY_ID = BaseMessageIds.TERTIARY_ID.copy(variant = SIZE)
        val QUATERNARY_ID = BaseMessageIds.QUATERNARY_ID.copy(variant = SIZE)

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
         * Fifteen entries are listed, matching the count passed to configure.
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

        override fun size(): Int = SIZE

        override val messageIds: Set<MessageId2>
            get() = ALL_IDS


        init {

            // configure does nothing, so the count has no effect. Init runs after ALL_IDS, since
            // companion properties initialise in declaration order.
            MessageIdCodec.configure(this, 15)

        }

    }


}

package io.renbeza.client

/**
 * A [List] that is chunked. The class provides insight in chunking information.
 */
interface ChunkedList<T> : List<T>, Output {

    /**
     * Return chunk details for this list.
     */
    val chunk: Chunk

    /**
     * The request id this list was created for.
     */
    val requestId: String

    /**
     * The request code.
     */
    val requestCode: Long?

    /**
     * Lists chunked are immutable.
     */
    override fun immutable(): Boolean {
        return true
    }

    /**
     * Class providing information about a single chunk.
     */
    interface Chunk: Comparable<Chunk> {

        /** Chunk number. */
        val chunk: Int

        /** Start index of this chunk within the complete result. */
        val start: Int

        /** End index of this chunk within the complete result. */
        val end: Int

        /** Returns the number of elements in this chunk. */
        val size: Int

        /** Indicates this chunk is the last chunk. */
        val last: Boolean

        /** Indicates the chunked result was cut short. */
        val capped: Boolean

    }

    /**
     * See [Output.toOutput].
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}

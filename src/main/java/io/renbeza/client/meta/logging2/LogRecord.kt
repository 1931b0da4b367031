package io.renbeza.client.meta.logging2

/**
 * Implementations define the order used when records are sorted.
 */
interface LogRecord : Comparable<LogRecord> {
    val className: String
    val fileName: String?
    val line: Int

    /**
     * Drops one reference to this record, as taken by reading [origin]; returns the references
     * left.
     */
    fun release(): Int
    val tag: String
    val version: String?
    val thread: String
    val priority: Int
    val sequence: Long?
    val timestamp: Long
    val origin: LogRecord
    val root: String
}

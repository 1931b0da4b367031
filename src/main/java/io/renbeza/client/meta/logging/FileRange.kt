/*
 * Describes an inclusive span of lines in a file, with an open reader and an offset that follow it
 * when the span is re-cut. withRange and split hand the reader to the new range and clear it here,
 * so this range no longer closes it. Equality ignores the reader and offset.
 */
package io.renbeza.client.meta.logging

import java.io.BufferedReader
import java.io.IOException
import java.util.Objects

class FileRange(
        val file: String,
        val firstLine: Int = 1,
        val lastLine: Int
) {

    var reader: BufferedReader? = null
    var offset: Int = 0

    val lineCount = lastLine - firstLine + 1
    fun newLines(): MutableList<String> = ArrayList(lineCount)

    fun closeReader(): Boolean {
        try {
            reader?.let {
                reader = null
                it.close()
                return true
            }
        } catch (ignore: IOException) {
        }
        return false
    }

    fun split(size: Int, chunkSize: Int): FileRange {
        // A range with offset 0 split with size 100 and chunkSize 50 gives lines [101, 150] with
        // offset 100.
        val result = withRange(firstLine + size, chunkSize)
        result.offset += size
        return result
    }

    fun withRange(firstLine: Int = this.firstLine, chunkSize: Int): FileRange {
        val result = FileRange(file, firstLine, firstLine + chunkSize - 1)
        result.reader = reader
        result.offset = offset
        reader = null
        return result
    }

    override fun equals(other: Any?) = other is FileRange && (this === other
            || file == other.file
            && firstLine == other.firstLine
            && lastLine == other.lastLine)

    override fun hashCode() = Objects.hash(file, firstLine, lastLine)

    override fun toString() = "[$firstLine, $lastLine]"

}

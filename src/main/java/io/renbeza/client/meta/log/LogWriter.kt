package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.LogRecord
import io.renbeza.client.meta.logging2.LogScope
import io.renbeza.client.meta.logging2.LogTarget
import java.io.Flushable
import java.util.concurrent.atomic.AtomicLong

/**
 * Hands records to [target] and counts them, until closed.
 */
class LogWriter private constructor(val target: LogTarget) {

    private val count = AtomicLong()

    @Volatile
    var closed: Boolean = false
        private set

    /** The number of records written. */
    val printed: Long
        get() = count.get()

    fun write(scope: LogScope, tag: LogRecord, message: String, throwable: Throwable?, vararg args: Any?) {
        if (closed) return
        target.log(scope, tag, message, throwable, *args)
        count.incrementAndGet()
    }

    /** Stops writing and flushes the target; the target itself stays open for other writers. */
    fun close() {
        closed = true
        (target as? Flushable)?.flush()
    }

    override fun toString(): String = "Writer[$target; $printed${if (closed) "; closed" else ""}]"

    companion object {

        fun create(target: LogTarget): LogWriter = LogWriter(target)

    }

}

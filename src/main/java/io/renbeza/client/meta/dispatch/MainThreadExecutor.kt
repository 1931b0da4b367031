/*
 * Runs work on the Android main looper through one lazily created `ThreadHandler`. Delayed blocks
 * go through `Scheduling`, and the executor can cancel a single runnable or everything posted with
 * its thread-name token. The main thread id is also worked out lazily.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.util.Labeled
import io.renbeza.client.meta.util.Scheduling
import kotlin.LazyThreadSafetyMode

internal object MainThreadExecutor : Labeled {
    override val name: String get() = threadName
    override fun toString(): String = name

    @AnyThread
    fun flush() = ExecThread.flush(handler)

    @AnyThread
    fun postDelayed(delay: Long?, log: Log2? = null, scheduleTag: String? = null, @MainThread block: () -> Unit): Runnable? {
        // A null or negative delay schedules nothing and returns null, while zero is accepted. The
        // tag defaults to the thread name.
        return if (delay == null || delay < 0) null else Scheduling.schedule(handler, delay, log, scheduleTag ?: threadName, threadName, block)

    }

    @AnyThread
    fun cancel(runnable: Runnable) = handler.removeCallbacksAndMessages(runnable)

    @AnyThread
    fun cancelAll() = handler.removeCallbacksAndMessages(threadName)

    fun getThreadId() = mainThreadId.value
    val handler: ThreadHandler get() = mainHandler.value

    private const val threadName = "main"
    /**
     * In publication mode several threads may compute the id at once, and the first result is
     * kept. All of them read the same main looper thread.
     */
    private val mainThreadId = lazy(LazyThreadSafetyMode.PUBLICATION, MainThreadIdProvider)
    /**
     * The default synchronized lazy makes sure only one main handler is ever created.
     */
    private val mainHandler = lazy(MainLooperFactory)

    private object MainThreadIdProvider : () -> Long {
        override fun invoke(): Long = Looper.getMainLooper().thread.id
    }

    private object MainLooperFactory : () -> ThreadHandler {
        override fun invoke(): ThreadHandler {
            return ThreadHandler(threadName, Looper.getMainLooper(), false, false)
        }
    }
}

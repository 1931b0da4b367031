package io.renbeza.client.meta.util

import java.util.concurrent.locks.ReentrantLock

/**
 * Guards the state of the store [name]: the state changes while [lock] is held, inside a [guarded]
 * section. A task handed to [schedule] during such a section runs once the outermost section of
 * its thread has ended, so no callback runs while the lock is held.
 */
class Synchronizer(val name: String) {

    private val lock = ReentrantLock()

    /** The tasks scheduled on this thread, while it runs a guarded section. */
    private val pending = ThreadLocal<ArrayList<Runnable>?>()

    /** The object the state is locked with. */
    fun lock(): Any = lock

    /** Runs [block] as a guarded section; the tasks it schedules run when the outermost section ends. */
    fun <R> guarded(block: () -> R): R {
        val outer = pending.get() == null
        if (outer) pending.set(ArrayList())
        try {
            return block()
        } finally {
            if (outer) {
                // Tasks scheduled by these tasks run at once, as no section is open any more.
                val tasks = pending.get()!!
                pending.remove()
                tasks.forEach(Runnable::run)
            }
        }
    }

    /** Runs [task] after the guarded section this thread is in, or now outside any. */
    fun schedule(task: Runnable) {
        pending.get()?.add(task) ?: task.run()
    }

    override fun toString(): String = "$name[$lock]"

}

/*
 * Level guarded by the object's own lock. It only rises, and `updateLocked` allows changes only
 * while the level is not above the given threshold. Above the threshold a change that differs
 * raises failure 310/240.
 */
package io.renbeza.client.meta.dispatch

class SynchronizedLevel {

    private var value: Int = 0

    fun get(): Int {
        return synchronized(this) { value }
    }

    fun <T> getSynchronized(get: () -> T): T {
        return synchronized(this) {
            get()
        }
    }

    fun raiseLevel(level: Int) {
        synchronized(this) {
            // Never lowers the value: raising from 5 to 3 keeps 5. The nested `get` takes the same
            // lock again, which is allowed because the lock is reentrant.
            value = level.coerceAtLeast(get())
        }
    }

    /**
     * With level 3 and threshold 2, equal `new` and `old` values skip `update` silently, while
     * different values fail. With level 2 and threshold 2, `update` runs.
     */
    fun <T> updateLocked(level: Int, new: T?, old: T?, update: () -> Unit) {
        synchronized(this) {
            if (get() > level) {
                if (new != old) {
                    ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $new != $old").raiseFailureException()
                }
            } else {
                update()
            }
        }
    }

    override fun toString(): String {
        return get().toString()
    }

}

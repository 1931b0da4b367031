package io.renbeza.client.samples

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/**
 * Helpers shared by the samples.
 */
object SamplesUtil {

    /**
     * Runs [task] on the main thread after a random delay of up to [maxDelay] milliseconds, and
     * returns the delay chosen.
     */
    @JvmStatic
    fun randomDelay(maxDelay: Long, task: Runnable): Long {
        val delay = Random.nextLong(maxDelay.coerceAtLeast(0L) + 1)
        Handler(Looper.getMainLooper()).postDelayed(task, delay)
        return delay
    }

}

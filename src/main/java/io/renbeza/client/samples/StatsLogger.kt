/*
 * Logs a callback stats summary followed by one line per metric, skipping stats that recorded no
 * calls.
 */
package io.renbeza.client.samples

import io.renbeza.client.Logger
import io.renbeza.client.meta.CallbackStats

private class StatsLogger(private val logger: Logger) : (CallbackStats) -> Unit {

    override fun invoke(stats: CallbackStats) {
        if (stats.count > 0) {
            logger("Request %s stats: %s", stats.name, stats)
            logger(" - count:   %d", stats.count)
            logger(" - sum:     %d", stats.sum)
            // min, avg and max are printed in milliseconds; avg uses %.2f, so it must be a
            // floating-point value.
            logger(" - min:     %dms", stats.min)
            logger(" - avg:     %.2fms", stats.avg)
            logger(" - max:     %dms", stats.max)
            logger(" - warn:    %d", stats.warn)
            logger(" - limit:   %dms", stats.limit)
            logger(" - threads: %s", stats.threads)
        }
    }

}

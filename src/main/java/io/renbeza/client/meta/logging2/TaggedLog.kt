/*
 * Builds its logger from the provider's log, with subTag added through plus.
 */
package io.renbeza.client.meta.logging2

open class TaggedLog(
    val logProvider: LogProvider,
    private val subTag: String,
) : AbstractLoggable() {

    override fun createLogger(): Log2 {
        return logProvider.log + subTag
    }
}

/*
 * Lazily builds a Log2 with createLogger and caches it in logger, building a new one once the
 * cached logger's scope is disposed; tag and value both read through log.
 */
package io.renbeza.client.meta.logging2

abstract class AbstractLoggable : LogProvider {

    abstract fun createLogger(): Log2

    @JvmField
    @Volatile
    var logger: Log2? = null


    override val tag: String
        get() = log.tag

    override val value: Int
        get() = log.value

    override fun toString(): String = logger?.toString().orEmpty()

    fun disposeScope() {
        logger?.scope?.dispose()
    }

    final override val log: Log2
        get() {
            logger.let {
                if (it != null && !it.scope.disposed) {
                    return it
                }
            }
            // With no lock, concurrent readers may each create a logger, and the last write wins.
            createLogger().let {
                logger = it
                return it
            }
        }

}

/*
 * A destination for log messages that can be combined with another target and asked for itself by
 * type.
 */
package io.renbeza.client.meta.logging2

interface LogTarget {

    val options: LoggerOptions

    /**
     * Returns this unless delegate is a different target whose level filter is set, in which case
     * both are wrapped in a TeeLog.
     */
    fun combineWith(delegate: LogTarget?): LogTarget {
        return if (delegate === this || delegate == null) {
            this
        } else {
            val filter = delegate.options.levelFilter()
            if (filter.value != filter.names.unsetLevel) {
                TeeLog(this, delegate)
            } else {
                this
            }
        }
    }

    fun log(
        scope: LogScope,
        tag: LogRecord,
        message: String,
        throwable: Throwable? = null,
        vararg args: Any?
    )

    fun <T : LogTarget> get(type: Class<T>): T? {
        return if (type.isInstance(this)) type.cast(this) else null
    }
}

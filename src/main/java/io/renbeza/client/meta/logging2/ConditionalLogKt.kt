package io.renbeza.client.meta.logging2

/**
 * Logs the lazily built message at [level] if [condition] holds and the level is enabled.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Log2?.logLazy(
        level: Int,
        condition: Boolean = true,
        tag: Any? = null,
        lazyMessage: (Log2) -> Any?): Log2? {
    if (this == null) return null
    // The lambda runs only when condition holds and the level is enabled, so a disabled level
    // never pays to build the message.
    if (condition && isEnabled(level)) {
        var message: Any? = null
        // Any throwable from lazyMessage, even an Error, is swallowed and leaves message null, so
        // building a log line never breaks the caller.
        try {
            message = lazyMessage(this)
        } catch (ignore: Throwable) {
        }
        // A LogMessage goes to its own overload, and a null message logs nothing. A given tag is
        // converted with toString; otherwise this log's tag is used.
        when (message) {
            is LogMessage -> log(tag?.toString() ?: this.tag, level, message)
            else -> if (message != null) log(tag?.toString() ?: this.tag, level, message)
        }
    }
    return this
}

/**
 * Like [logLazy], but logs the lazily built message via [Log2.logAt].
 */
@Suppress("NOTHING_TO_INLINE")
inline fun Log2?.logLazyAt(
        level: Int,
        condition: Boolean = true,
        tag: Any? = null,
        lazyMessage: (Log2) -> Any?): Log2? {
    if (this == null) return null
    if (condition && isEnabled(level)) {
        var message: Any? = null
        try {
            // Failures are swallowed here as in logLazy, so a throwing lambda simply logs nothing.
            message = lazyMessage(this)
        } catch (ignore: Throwable) {
        }
        when (message) {
            is LogMessage -> invoke(tag?.toString() ?: this.tag, level, message)
            else -> if (message != null) invoke(tag?.toString() ?: this.tag, level, message)
        }
    }
    return this
}

/**
 * Returns the delegate's plugin of the given [type], if any.
 */
fun <T : LogTarget> Log2.getPlugin(type: Class<T>): T? = delegate.get(type)

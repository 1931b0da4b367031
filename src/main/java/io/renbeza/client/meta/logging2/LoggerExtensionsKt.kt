/*
 * Adds level-named logging shortcuts to Log2, each resolving its numeric level from the options'
 * ConfigurableLevelNaming defaults via standardLevels. The inline variants fill in the logger's
 * own tag and forward to the WithTag functions or the tagged info overload. Those functions log
 * only when the level naming is configurable and defines that level; otherwise the call is skipped
 * without error. Every shortcut returns the same logger for chaining. requireState and
 * requireArgument log the built failure at error level before throwing it.
 */
package io.renbeza.client.meta.logging2

public inline fun Log2.verbose(message: Any?, vararg args: Any?): Log2 =
        verboseWithTag(
                tag = tag,
                message = message,
                args = *args,
        )

public fun Log2.verboseWithTag(tag: String = this.tag, message: Any?, vararg args: Any?): Log2 = apply {
    // Logging is skipped in two cases: the level naming is not a ConfigurableLevelNaming, or its
    // defaults define no verbose level.
    standardLevels()?.verbose?.let { log(tag, it, message, *args) }
}

public inline fun Log2.error(message: Any?, vararg args: Any?): Log2 =
        errorWithTag(
                tag = tag,
                throwable = null,
                message = message,
                args = *args,
        )

public inline fun Log2.error(throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2 =
        errorWithTag(
                tag = tag,
                throwable = throwable,
                message = message,
                args = *args,
        )

public fun Log2.errorWithTag(
        tag: String = this.tag,
        throwable: Throwable? = null,
        message: Any?,
        vararg args: Any?
): Log2 = apply {
    // The throwable is passed to log ahead of the message, unlike verbose, debug and info, which
    // pass only the message and args.
    standardLevels()?.error?.let { log(tag, it, throwable, message, *args) }
}

public inline fun Log2.errorWithTagAlt(
        tag: String = this.tag,
        message: Any?,
        vararg args: Any?
): Log2 =
        errorWithTag(
                tag = tag,
                throwable = null,
                message = message,
                args = *args,
        )

public inline fun Log2.warn(message: Any?, vararg args: Any?): Log2 =
        warnWithTag(
                tag = tag,
                throwable = null,
                message = message,
                args = *args,
        )

public inline fun Log2.warn(throwable: Throwable? = null, message: Any?, vararg args: Any?): Log2 =
        warnWithTag(
                tag = tag,
                throwable = throwable,
                message = message,
                args = *args,
        )

public fun Log2.warnWithTag(
        tag: String = this.tag,
        throwable: Throwable? = null,
        message: Any?,
        vararg args: Any?
): Log2 = apply {
    standardLevels()?.warn?.let { log(tag, it, throwable, message, *args) }
}

public inline fun Log2.warnWithTagAlt(
        tag: String = this.tag,
        message: Any?,
        vararg args: Any?
): Log2 =
        warnWithTag(
                tag = tag,
                throwable = null,
                message = message,
                args = *args,
        )

public inline fun Log2.debug(message: Any?, vararg args: Any?): Log2 {
    return debugWithTag(
            tag = tag,
            message = message,
            args = *args,
    )
}

public fun Log2.debugWithTag(
        tag: String = this.tag,
        message: Any?,
        vararg args: Any?
): Log2 = apply {
    standardLevels()?.debug?.let { log(tag, it, message, *args) }
}


public inline fun Log2.info(message: Any?, vararg args: Any?): Log2 {
    // This overload has no tag parameter, so the named tag argument resolves the call to the
    // tagged info overload below rather than recursing.
    return info(
            tag = tag,
            message = message,
            args = *args,
    )
}

public fun Log2.info(
        tag: String = this.tag,
        message: Any?,
        vararg args: Any?
): Log2 = apply {
    standardLevels()?.info?.let { log(tag, it, message, *args) }
}

/**
 * Returns null when the options' level naming is not a ConfigurableLevelNaming, which turns every
 * level shortcut in this file into a no-op.
 */
internal fun Log2.standardLevels(): ConfigurableLevelNaming.Defaults? =
        delegate.options.levels.let { (it as? ConfigurableLevelNaming)?.defaults }


public inline fun Log2.requireState(
        value: Boolean,
        lazyMessage: (Log2) -> LogMessage
) {
    if (!value) {
        // lazyMessage runs only on failure; the exception is logged at error level, when that
        // level is defined, and then thrown to the caller.
        val exception = IllegalStateException(lazyMessage(this).message)
        error(throwable = exception, message = exception.message)
        throw exception
    }
}

public inline fun Log2.requireArgument(
        value: Boolean,
        lazyMessage: (Log2) -> LogMessage
) {
    if (!value) {
        // Same order as requireState: log at error level, then throw.
        val exception = IllegalArgumentException(lazyMessage(this).message)
        error(throwable = exception, message = exception.message)
        throw exception
    }
}

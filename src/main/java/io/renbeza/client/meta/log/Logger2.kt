/*
 * Implements Log2 by combining an immutable Leveler threshold, a LogTag that names and creates
 * entries, a LogWriter bound to a LogTarget, and a lock-guarded LoggerContext that holds the
 * scope, a processor and a seen collection of message hashes. Copies made by withLevel and withTag
 * share the writer and context holder with their source, so attaching a scope or recording a
 * once-key on one copy affects all of them. Copies made by withConverters and reopen start a
 * separate context. Every log call ends in record, which formats and then writes, or in
 * logWithProcess, which writes a prebuilt message; both first ask the context to resolve a level
 * and drop the call on null.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.Converter
import io.renbeza.client.meta.logging2.Level
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LevelNaming
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging2.LogRecord
import io.renbeza.client.meta.logging2.LogScope
import io.renbeza.client.meta.logging2.LogTarget

class Logger2 : Log2 {
    /**
     * Level and settings.
     */
    private val leveler: Leveler;

    /**
     * The log tag.
     */
    private val logTag: LogTag;

    /**
     * The log writer.
     */
    private val writer: LogWriter;

    /**
     * The log context holder.
     */
    val holder: LockedRef<LoggerContext>

    /* Factory constructor. */
    private constructor(
        scope: LogScope,
        baseTag: String,
        tag: String?,
        level: Int,
        delegate: LogTarget
    ) {
        // Builds all four parts from the target's options. Leveler normalizes the requested level,
        // so an out-of-range value yields an off logger.
        val options = delegate.options

        this.leveler = Leveler(
            levels = options.levels,
            level = level
        )

        this.logTag = LogTag(
            names = options.tagNames,
            glue = options.separator,
            defaultCapacity = options.defaultCount,
            timeSource = options.timeSupplier,
            baseName = baseTag,
            currentName = tag,
            fallbackLevel = options.fallbackLevel
        )

        this.writer = LogWriter
            .create(delegate)

        this.holder = LockedRef(
            LoggerContext(
                scope = scope
            )
        )
    }

    /* Tag update constructor. */
    constructor(
        tag: LogTag,
        leveler: Leveler,
        logger: Logger2,
    ) {
        // Shares holder and writer with the source, so scope changes made through bindContext on
        // either instance, and the seen keys used by once, are common to both.
        this.logTag = tag
        this.leveler = leveler
        holder = logger.holder
        writer = logger.writer
    }

    /* Context update constructor. */
    constructor(
        logger: Logger2,
        converters: Map<Class<*>, Converter>
    ) {
        // Shares tag, leveler and writer, but gets its own holder whose scope carries the extra
        // converters; later bindContext calls on one instance do not reach the other.
        logTag = logger.logTag
        leveler = logger.leveler
        writer = logger.writer
        holder = LockedRef(
            LoggerContext(
                scope = logger
                    .scope
                    .withConverters(converters)
            )
        )
    }

    /* Reopen constructor: the source's tag, level and target, with a live scope and writer of its own. */
    private constructor(
        logger: Logger2,
        scope: LogScope,
    ) {
        // The new writer is created from the old writer's target, so output goes to the same
        // destination; the old writer is not touched.
        logTag = logger.logTag
        leveler = logger.leveler
        writer = LogWriter.create(logger.writer.target)
        holder = LockedRef(LoggerContext(scope = scope))
    }

    /**
     * Read on every access, so a scope replaced by bindContext is seen immediately.
     */
    override val scope: LogScope
        get() = holder
            .value
            .scope

    fun bindContext(
        scope: LogScope,
    ): LoggerContext {
        // The read-modify-write of holder.value runs under holder.lock, so concurrent bindContext
        // calls cannot lose each other's update.
        synchronized(holder.lock) {
            val update = holder
                .value
                .withScope(
                    scope = scope
                )

            holder.value = update
            return update
        }
    }

    /**
     * Goes through isEnabled, so it follows the effective leveler rather than only this logger's
     * own.
     */
    override fun contains(basicLevel: Int): Boolean {
        return isEnabled(level = basicLevel)
    }

    override fun withLevel(level: Int?): Logger2 {
        level ?: return this
        // Compared before normalization, so an out-of-range value that normalizes to the current
        // level still builds a new instance, which shares this one's leveler.
        if (this.leveler.level == level) return this

        val effect = this.leveler.withLevel(level)
        return Logger2(
            tag = this.logTag,
            leveler = effect,
            logger = this,
        )
    }

    /**
     * Null keeps this instance; otherwise the level is limited to [level], so the copy logs no
     * more than either.
     */
    override fun withLevelLimit(level: Int?): Logger2 {
        level ?: return this
        // Example with a non-inverted range 0..5: level 4 limited to 2 gives maxOf(4, 2) = 2,
        // while a limit equal to the unset level gives an off copy.
        return withLevel(leveler.maxOf(leveler.level, level))
    }

    /** A copy that logs nothing. */
    override fun disabled(): Logger2 {
        // Only this logger's own leveler goes off; threshold queries still use the scope's level
        // when the scope supplies one.
        return withLevel(leveler.levels.unsetLevel)
    }

    /** This logger if it is live, otherwise a copy with a live scope and writer. */
    override fun reopen(): Logger2 {
        val scope = scope
        // A disposed scope or a closed writer triggers the copy, and the old scope is wrapped in
        // ReopenedScope rather than reused directly.
        return if (!scope.disposed && !writer.closed) this else Logger2(this, ReopenedScope(scope))
    }

    override fun once(
        basicLevel: Int,
        message: LogMessage
    ): Logger2 {
        // The key added to seen is the hash of the formatted text; the record is written only when
        // add returns true. The key ignores level and tag, and distinct texts with equal hash
        // codes give the same key.
        val text = message.message

        val context = holder.value

        // A disposed scope empties the seen collection, and nothing is logged.
        if (context.scope.disposed) {
            context.seen.clear()
            return this
        } else {
            // If add throws, the default of true logs the message anyway rather than dropping it.
            val push = runCatching {
                context.seen.add(
                    text
                        .hashCode()
                )
            }.getOrDefault(true)

            if (push) {
                logWithProcess(
                    basicLevel = basicLevel,
                    tagName = null,
                    message = message,
                )
            }

            return this
        }
    }

    override val names: LevelNaming
        get() = leveler.levels

    /**
     * Steps like Leveler.floor but goes through this class's withLevel, so the copy shares holder
     * and writer.
     */
    override val floor: Logger2
        get() {
            val current = leveler.level
            return withLevel(
                level = when (current) {
                    leveler.levels.unsetLevel -> leveler.levels.max
                    else -> current + 1
                }
            )
        }

    override fun plus(tagExt: String): Log2 {
        return withTag(tagExt)
    }

    /**
     * Prints at the target's maxLevel; print drops null or blank messages.
     */
    override fun println(message: String?) {
        print(
            level = writer.target.options.maxLevel,
            message = message
        )
    }

    override val ceiling: Logger2
        get() {
            val current = leveler.level
            return withLevel(
                level = when (current) {
                    leveler.levels.unsetLevel -> leveler.levels.min
                    else -> current - 1
                }
            )
        }

    /**
     * The level shown comes from effectiveLeveler, so it may be the scope's level, while the
     * leveler part always shows this logger's own.
     */
    override fun toString(): String {
        return "Logger[${System.identityHashCode(this)}; " +
                "tag: $logTag; " +
                "level: ${leveler.levelName(effectiveLeveler().value)}; " +
                "leveler: $leveler; " +
                "printed: ${writer.printed}; " +
                "$holder]"
    }

    /**
     * Resolves the record level from the context using this logger's own leveler and the tag's
     * fallback level, and returns early on null. Otherwise it takes an entry from logTag, has the
     * context processor format the message and args against the effective leveler, and writes the
     * text with the same args and throwable. The entry is released in finally, even if formatting
     * or writing throws.
     */
    fun record(
        basicLevel: Int,
        tag: String?,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        val context = holder.value
        val recordTag = context.resolveLevel(
            basicLevel = basicLevel,
            level = leveler,
            fallbackLevel = logTag.fallbackLevel
        )

        if (recordTag == null)
            return this

        val recordBuilder = this
            .logTag
            .newEntry(
                name = tag,
                level = recordTag
            )

        try {
            val text = context.processor.format(
                levels = effectiveLeveler(),
                tag = recordBuilder,
                message = message,
                throwable = throwable,
                args = *args
            )

            writer.write(
                scope = scope,
                tag = recordBuilder,
                message = text,
                throwable = throwable,
                args = *args
            )
        } finally {
            recordBuilder.release()
        }

        return this
    }

    override fun message(
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): LogMessage {
        val processor = holder
            .value
            .processor

        // Formats eagerly, with the effective level and this logger's tag name, whether or not
        // that level is enabled. The args are spread into a new array, so later changes to the
        // caller's array do not alter the message.
        return MessageImpl(
            message = processor.format(
                levels = effectiveLeveler(),
                level = effectiveLeveler().value,
                tagName = this.logTag.name,
                message = message,
                throwable = throwable,
                args = *args
            ),
            args = arrayOf(*args),
            throwable = throwable
        )
    }

    override fun message(
        message: Any?,
        vararg args: Any?
    ): LogMessage {
        return this.message(
            throwable = null,
            message = message,
            args = *args
        )
    }

    override val tag: String
        get() = logTag.name

    companion object {

        /**
         * A single processor shared by the top-level log function, which convertOrNull uses to
         * report conversion errors.
         */
        val PROCESSOR: LogProcessor = LogProcessor(null)

        fun create(
            scope: LogScope,
            baseTag: String,
            tag: String?,
            level: Int,
            delegate: LogTarget,
        ): Logger2 {
            return Logger2(
                scope,
                baseTag,
                tag,
                level,
                delegate
            )
        }

    }

    override fun invoke(
        level: Int,
        message: LogMessage
    ): Logger2 {
        return logWithProcess(
            basicLevel = level,
            tagName = null,
            message = message,
        )
    }

    /**
     * Returns this only when the effective leveler enables the level; a null level and a disabled
     * level both give null.
     */
    override fun getLoggerAtLevel(level: Int?): Log2? {
        val effective = effectiveLeveler()
        level ?: return null

        val enabled = effective
            .isEnabled(level = level)

        if (enabled) {
            return this
        } else {
            return null
        }
    }

    /**
     * Exposes this logger's own leveler, not any level the scope supplies.
     */
    val leveler2: Leveler
        get() {
            return leveler
        }

    override fun write(
        tag: String?,
        level: Int,
        message: String,
        process: String?,
        thread: String?
    ): Logger2 {
        // Wraps the plain text in a MessageImpl and passes the process and thread names on into
        // the entry.
        return logWithProcess(
            basicLevel = level,
            tagName = tag,
            message = MessageImpl(message),
            processName = process,
            threadName = thread
        )
    }

    override fun print(
        level: Int,
        message: String?
    ) {
        // Null and blank messages are dropped before any level resolution.
        message ?: return
        if (message.isBlank()) return

        logWithProcess(
            basicLevel = level,
            tagName = null,
            message = MessageImpl(message)
        )
    }

    override fun attach(scope: LogScope) {
        bindContext(
            scope = scope,
        )
    }

    /**
     * The optional flush runs first, while the writer is still open; the scope is disposed next
     * and the writer is closed last.
     */
    override fun dispose(flush: Boolean) {
        if (flush) {
            flush()
        }

        scope.dispose()

        writer.close()
    }

    override val value: Int
        get() = effectiveLeveler().value

    override fun isEnabled(level: Int): Boolean {
        return effectiveLeveler().isEnabled(level)
    }

    override fun isEnabledWithin(level: Int, basicLevel: Int?): Boolean {
        return effectiveLeveler().isEnabledWithin(level, basicLevel)
    }

    override fun isEnabledForTag(tag: LogRecord, level: Int): Boolean {
        return effectiveLeveler().isEnabledForTag(tag, level)
    }

    override fun hasTag(tag: Any?): Boolean {
        // A null tag is passed on as null; any other value goes through toString.
        return this.logTag.contains(tag?.toString())
    }

    override fun minOf(a: Int, b: Int): Int {
        return leveler.minOf(a, b)
    }

    override fun maxOf(a: Int, b: Int): Int {
        return leveler.maxOf(a, b)
    }

    override fun withTag(tagExt: Any?): Logger2 {
        tagExt ?: return this
        val effect = this.logTag
            .withName(tagExt.toString())

        // Returns this when LogTag reports the new tag equal to the current one, so no copy is
        // allocated.
        if (this.logTag == effect) return this
        return Logger2(
            tag = effect,
            leveler = leveler,
            logger = this
        )
    }

    override fun log(
        basicLevel: Int,
        message: LogMessage
    ): Logger2 {
        return logWithProcess(
            basicLevel = basicLevel,
            tagName = null,
            message = message,
        )
    }

    override fun log(
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = null,
            throwable = null,
            message = message,
            args = *args
        )
    }

    override fun log(
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = null,
            throwable = throwable,
            message = message,
            args = *args
        )
    }

    override fun invoke(
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = null,
            throwable = null,
            message = message,
            args = *args
        )
    }

    override fun invoke(
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = null,
            throwable = throwable,
            message = message,
            args = *args
        )
    }

    /**
     * Add a conversion for certain object types.
     *
     * @param converters The conversion map.
     * @return The updated instance.
     */
    override fun withConverters(
        converters: Map<Class<*>, Converter>
    ): Logger2 {
        // An empty map returns this and keeps the shared context; any non-empty map yields a
        // separate context.
        if (converters.isEmpty()) return this

        return Logger2(
            logger = this,
            converters = converters
        )
    }

    /**
     * Does not change this logger; callers must keep the returned instance.
     */
    fun setLevel(level: Int?): Logger2 {
        return withLevel(level)
    }

    override fun invoke(
        tagName: String?,
        basicLevel: Int,
        message: LogMessage
    ): Logger2 {
        return logWithProcess(
            basicLevel = basicLevel,
            tagName = tagName,
            message = message,
        )
    }

    override fun log(
        tagName: String?,
        basicLevel: Int,
        message: LogMessage
    ): Logger2 {
        return logWithProcess(
            basicLevel = basicLevel,
            tagName = tagName,
            message = message,
        )
    }

    override fun log(
        tag: String?,
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = tag,
            throwable = null,
            message = message,
            args = *args
        )
    }

    override fun log(
        tagName: String?,
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = tagName,
            throwable = throwable,
            message = message,
            args = *args
        )
    }

    override val delegate: LogTarget
        get() = writer.target

    /**
     * A non-null scope level overrides this logger's leveler for value, the isEnabled checks,
     * message and toString, while record, logWithProcess and logRecord still pass the logger's own
     * leveler to resolveLevel.
     */
    fun effectiveLeveler(): Level {
        return scope.level ?: leveler
    }

    override fun invoke(
        tagName: String?,
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = tagName,
            throwable = null,
            message = message,
            args = *args
        )
    }

    override fun invoke(
        tagName: String?,
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return record(
            basicLevel = basicLevel,
            tag = tagName,
            throwable = throwable,
            message = message,
            args = *args
        )
    }

    /**
     * Works like record but without formatting: the message's text, throwable and args go straight
     * to the writer, and the optional process and thread names go into the entry, which is
     * released in finally.
     */
    fun logWithProcess(
        basicLevel: Int,
        tagName: String?,
        message: LogMessage,
        processName: String? = null,
        threadName: String? = null,
    ): Logger2 {
        val recordTag = holder
            .value
            .resolveLevel(
                basicLevel = basicLevel,
                level = leveler,
                fallbackLevel = logTag.fallbackLevel,
            )

        if (recordTag == null)
            return this

        val recordBuilder = this
            .logTag
            .newEntry(
                name = tagName,
                level = recordTag,
                processName = processName,
                threadName = threadName,
            )

        try {
            writer.write(
                scope = scope,
                tag = recordBuilder,
                message = message.message,
                throwable = message.throwable,
                args = *message.args,
            )
        } finally {
            recordBuilder.release()
        }

        return this
    }

    fun logRecord(
        tag: LogEntry,
        message: LogMessage
    ): Logger2 {
        // Uses the supplied entry's own priority as the basic level. That entry is written as it
        // is, instead of a new one from logTag, and is released after the write attempt.
        val recordTag = holder
            .value
            .resolveLevel(
                basicLevel = tag.priority,
                level = leveler,
                fallbackLevel = logTag.fallbackLevel,
            )

        if (recordTag == null)
            return this

        tag.origin

        try {
            writer.write(
                scope = scope,
                tag = tag,
                message = message.message,
                throwable = message.throwable,
                args = *message.args,
            )
        } finally {
            tag.release()
        }

        return this
    }

    /**
     * Runs log only when adding the message's hash to seen returns true. A null message hashes to
     * 0, so every null message presents the same key.
     */
    inline fun logLazy(
        message: Any?,
        log: () -> Unit,
    ): Logger2 {
        val context = holder.value

        if (context.scope.disposed) {
            context.seen.clear()
            return this
        } else {
            val push = runCatching {
                context.seen.add(
                    message
                        .hashCode()
                )
            }.getOrDefault(true)

            if (push) {
                log()
            }

            return this
        }
    }

    override fun once(
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?,
    ): Logger2 {
        val context = holder.value

        if (context.scope.disposed) {
            context.seen.clear()
            return this
        } else {
            // The key is the hash of the raw message object, not of the formatted text, so two
            // calls with the same template string and different args present the same key.
            val push = runCatching {
                context.seen.add(
                    message
                        .hashCode()
                )
            }.getOrDefault(true)

            if (push) {
                record(
                    basicLevel = basicLevel,
                    tag = null,
                    throwable = throwable,
                    message = message,
                    args = *args
                )
            }

            return this
        }
    }

    override fun once(
        tagName: String?,
        basicLevel: Int,
        message: LogMessage
    ): Logger2 {
        val text = message.message
        val context = holder.value

        if (context.scope.disposed) {
            context.seen.clear()
            return this
        } else {
            // The tag name is not part of the key, so the same text logged under two tags presents
            // the same key.
            val push = runCatching {
                context.seen.add(
                    text
                        .hashCode()
                )
            }.getOrDefault(true)

            if (push) {
                logWithProcess(
                    tagName = tagName,
                    basicLevel = basicLevel,
                    message = message,
                )
            }

            return this
        }
    }

    fun self(): Logger2 {
        return this
    }

    override fun once(
        tagName: String?,
        basicLevel: Int,
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?,
    ): Logger2 {
        val context = holder.value

        if (context.scope.disposed) {
            context.seen.clear()
            return this
        } else {
            val push = runCatching {
                context.seen.add(
                    message
                        .hashCode()
                )
            }.getOrDefault(true)

            if (push) {
                record(
                    basicLevel = basicLevel,
                    tag = tagName,
                    throwable = throwable,
                    message = message,
                    args = *args
                )
            }

            return this
        }
    }

    override fun messageOrNull(
        throwable: Throwable?,
        message: Any?,
        vararg args: Any?
    ): LogMessage? {
        // The message is always formatted first; the context's accepts then decides whether it is
        // returned or dropped as null.
        val created = this.message(
            throwable = throwable,
            message = message,
            args = *args
        )

        val message = holder
            .value

        if (message.accepts(created)) {
            return created
        } else {
            return null
        }
    }

    override fun messageOrNull(
        message: Any?,
        vararg args: Any?
    ): LogMessage? {
        return messageOrNull(
            throwable = null,
            message = message,
            args = *args
        )
    }

    override fun once(
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return once(
            basicLevel = basicLevel,
            throwable = null,
            message = message,

            args = *args
        )
    }

    override fun once(
        tagName: String?,
        basicLevel: Int,
        message: Any?,
        vararg args: Any?
    ): Logger2 {
        return once(
            tagName = tagName,
            basicLevel = basicLevel,
            throwable = null,
            message = message,

            args = *args
        )
    }

    fun withName(tag: String): Logger2 {
        return withTag(tagExt = tag)
    }

    override fun log(
        tag: LogRecord,
        message: LogMessage
    ): Logger2 {
        // Only LogEntry records can be written; any other LogRecord is ignored, and this is
        // returned.
        logRecord(
            tag = tag as? LogEntry ?: return this,
            message = message,
        )

        return this
    }
}

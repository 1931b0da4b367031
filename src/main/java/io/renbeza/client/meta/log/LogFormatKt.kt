/*
 * Top-level helpers for log output: a shared UTC timestamp formatter with milliseconds, a function
 * that forwards raw records to the process-wide Logger2.PROCESSOR, and a converter wrapper that
 * turns conversion failures into a logged error and a null result.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging2.Converter
import io.renbeza.client.meta.logging2.Level
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val NULL_STRING = "null"

val TIMESTAMP_FORMAT =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

inline fun log(
    tag: String?,
    msg: String?,
    t: Throwable?,
    type: Int = 2,
    args: Array<out Any?>? = null
) {
    Logger2
        .PROCESSOR.log(type, tag, msg, t, args)
}

/**
 * SimpleDateFormat keeps mutable state, so calls serialize on the one shared instance that format
 * returns.
 */
inline fun formatTime(time: Long): String =
    synchronized(format) {
        format.format(Date(time))
    }

inline fun convert(
    converter: Converter,
    locale: Locale,
    leveler: Level,
    value: Any?,
    level: Int,
    tag: String,
    alternate: Boolean,
    index: Int?
): String? =
    convertOrNull(
        converter,
        locale,
        leveler,
        value,
        level,
        tag,
        alternate,
        index
    )

val format: SimpleDateFormat
    get() = TIMESTAMP_FORMAT

fun convertOrNull(
    converter: Converter,
    locale: Locale,
    leveler: Level,
    value: Any?,
    level: Int,
    tag: String,
    alternate: Boolean,
    index: Int?
): String? {
    // Any Throwable from the converter is caught, logged through log with type 1 and the value as
    // its argument, and turned into null instead of reaching the caller.
    try {
        if (value == null)
            return null

        val result = converter
            .format(
                locale,
                leveler,
                level,
                tag,
                value,
                alternate,
                index
            )

        if (result == null)
            return null

        return result
    } catch (thrown: Throwable) {
        log(tag, "Conversion error: $converter", thrown, 1, arrayOf(value))
    }

    return null
}

package io.renbeza.client.meta.log

import android.util.Log
import io.renbeza.client.meta.logging2.Converter
import io.renbeza.client.meta.logging2.Level
import io.renbeza.client.meta.logging2.LogRecord
import io.renbeza.client.meta.logging2.LogScope
import java.util.IllegalFormatException
import java.util.Locale

/**
 * Formats log messages in [scope]: a text message is a format for its arguments, each argument
 * first converted by the scope's converter for its type; the scope's message formatter then
 * applies. Without a scope the defaults apply.
 */
class LogProcessor(private val scope: LogScope?) {

    fun format(levels: Level, tag: LogRecord, message: Any?, throwable: Throwable?, vararg args: Any?): String =
        format(levels, tag.priority, tag.tag, message, throwable, *args)

    fun format(levels: Level, level: Int, tagName: String, message: Any?, throwable: Throwable?, vararg args: Any?): String {
        val locale = scope?.locale ?: Locale.US
        val values = Array(args.size) { convert(levels, locale, args[it], level, tagName, it) }
        val text = when (message) {
            null -> throwable?.toString() ?: NULL_STRING
            is CharSequence -> if (values.isEmpty()) message.toString() else try {
                String.format(locale, message.toString(), *values)
            } catch (e: IllegalFormatException) {
                "$message ${values.contentToString()}"
            }
            else -> convert(levels, locale, message, level, tagName, null).toString()
        }
        val scope = scope ?: return text
        return scope.messageFormatter?.invoke(scope, text) ?: text
    }

    /** The value as its converter renders it, or the value itself without one. */
    private fun convert(levels: Level, locale: Locale, value: Any?, level: Int, tag: String, index: Int?): Any? {
        if (value == null) return null
        val converter: Converter = scope?.converters?.entries?.firstOrNull { it.key.isInstance(value) }?.value ?: return value
        return convertOrNull(converter, locale, levels, value, level, tag, false, index) ?: value
    }

    /** Writes straight to the Android log, for failures of logging itself. */
    fun log(type: Int, tag: String?, msg: String?, t: Throwable?, args: Array<out Any?>?) {
        val text = StringBuilder(msg ?: NULL_STRING)
        if (!args.isNullOrEmpty()) text.append(' ').append(args.contentToString())
        if (t != null) text.append('\n').append(Log.getStackTraceString(t))
        Log.println(type.coerceIn(Log.VERBOSE, Log.ASSERT), tag ?: "renbeza", text.toString())
    }

}

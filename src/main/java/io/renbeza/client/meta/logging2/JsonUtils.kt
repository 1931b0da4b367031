package io.renbeza.client.meta.logging2

import java.io.BufferedWriter
import java.io.IOException

/**
 * Escape sequences for ASCII characters, indexed by character code; `null` where a character
 * is written as is. See [quote] for details.
 */
@JvmField
val escapes: Array<String?> = arrayOfNulls<String>(128).also {
    // Characters in the [0x0000-0x001f] range are escaped as unicode sequences
    for (i in 0x00..0x1f) it[i] = "\\u%04x".format(i)
    it['"'.code] = """\""""
    it['\\'.code] = """\\"""
    it['\t'.code] = "\\t"
    // Code 8 is backspace.
    it[8] = "\\b"
    it['\n'.code] = "\\n"
    it['\r'.code] = "\\r"
}

/**
 * Returns a quoted representation of this text.
 *
 * Control characters, quotes and backslashes are escaped using [escapes]. The
 * unicode line and paragraph separators are escaped as well.
 *
 * If [isJsonObject] returns `true` the text is not prefixed and suffixed by
 * a quote, but returned as is.
 */
fun CharSequence.quote(): String {
    // Fast path: a JSON object is returned as is.
    val length: Int = this.length
    // Any text whose first character is { and last is } is returned unquoted and unescaped; its
    // content is not checked.
    if (isJsonObject()) {
        return toString()
    }

    val result: StringBuilder = StringBuilder("\"")
    // last is the start of the pending run of unescaped characters, which is copied in one append.
    // For a"b: append a, then \", then b, giving "a\"b" with surrounding quotes.
    var last: Int = 0

    for (i in 0 until length) {
        val ch: Char = this[i]
        var escaped: String? = null

        when (ch.code) {
            '\\'.code -> {
                escaped = escapes['\\'.code]
            }

            '"'.code -> {
                escaped = escapes['"'.code]
            }

            '\u000C'.code -> {
                escaped = escapes['\u000C'.code]
            }

            '\n'.code -> {
                escaped = escapes['\n'.code]
            }

            '\r'.code -> {
                escaped = escapes['\r'.code]
            }

            '\u0009'.code -> {
                escaped = escapes['\t'.code]
            }

            '\u2028'.code -> {
                // These are legal inside JSON strings but end a line in JavaScript, so they are
                // always escaped.
                escaped = escapeUnicodeLineAndParagraphBreaks(ch)
            }

            '\u2029'.code -> {
                escaped = escapeUnicodeLineAndParagraphBreaks(ch)
            }

            else -> {
                // Only ASCII characters are looked up in the escape table
                if (ch.code < 0x0080) {
                    escaped = escapes[ch.code]
                }
            }
        }

        // Non-ASCII characters other than U+2028 and U+2029 reach here with no escape and are
        // copied as is.
        if (escaped != null) {
            if (last < i) {
                result.append(this, last, i)
            }
            result.append(escaped)
            last = i + 1
        }
    }

    // Copies the tail after the last escape. Empty input yields "" (two quotes).
    if (last < length) {
        result.append(this, last, length)
    }
    result.append("\"")
    return result.toString()
}

private fun escapeUnicodeLineAndParagraphBreaks(ch: Char): String {
    return if (ch.code == 0x2028) "\\u2028" else "\\u2029"
}

/**
 * Appends "name":value, skipping null values entirely. A comma is added only when the builder
 * holds more than one character, so it is meant to start as "{". For example, StringBuilder("{")
 * with a=1 and b="x" gives {"a":1,"b":"x"}; the closing brace is left to the caller. The name is
 * written without escaping, and values that are not text are written with their toString,
 * unquoted.
 */
fun StringBuilder.appendField(name: String, value: Any?): StringBuilder {
    if (value == null) return this
    if (length > 1) append(",")
    append("\"").append(name).append("\":")
    when (value) {
        is CharSequence -> append(value.quote())
        else -> append(value)
    }
    return this
}

/**
 * Streams the same output as quote without building a string. Writer.write takes an offset and a
 * count, not an end index, hence i - last.
 */
@Throws(IOException::class)
fun String.writeQuoted(out: BufferedWriter) {
    // Fast path: a JSON object is written as is.
    val length: Int = this.length
    if (isJsonObject()) {
        out.write(this, 0, length)
        return
    }

    out.write("\"")
    var last: Int = 0

    for (i in 0 until length) {
        val ch: Char = this[i]
        var escaped: String? = null

        when (ch.code) {
            '\\'.code -> {
                escaped = escapes['\\'.code]
            }

            '"'.code -> {
                escaped = escapes['"'.code]
            }

            '\u000C'.code -> {
                escaped = escapes['\u000C'.code]
            }

            '\n'.code -> {
                escaped = escapes['\n'.code]
            }

            '\r'.code -> {
                escaped = escapes['\r'.code]
            }

            '\u0009'.code -> {
                escaped = escapes['\t'.code]
            }

            '\u2028'.code -> {
                escaped = escapeUnicodeLineAndParagraphBreaks(ch)
            }

            '\u2029'.code -> {
                escaped = escapeUnicodeLineAndParagraphBreaks(ch)
            }

            else -> {
                // Only ASCII characters are looked up in the escape table
                if (ch.code < 0x0080) {
                    escaped = escapes[ch.code]
                }
            }
        }

        if (escaped != null) {
            if (last < i) {
                out.write(this, last, i - last)
            }
            out.write(escaped)
            last = i + 1
        }
    }

    if (last < length) {
        out.write(this, last, length - last)
    }
    out.write("\"")
}

/**
 * Returns `true` if this is a non-empty char sequence starting with `{` and ending with `}`, `false` otherwise.
 */
fun Any?.isJsonObject(): Boolean =
    this is CharSequence && this.length > 0 && this[0] == '{' && this[this.length - 1] == '}'

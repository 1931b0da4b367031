package io.renbeza.client.meta.dispatch

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds an output of type [T] from named fields, in the order they are added.
 *
 * @param type the output type being built; a localised type localises nested outputs.
 */
abstract class OutputBuilder<T>(val type: OutputType<T>?) {

    /**
     * Adds [value] under [name]. A null value is left out unless [includeNull]; a nested output is
     * written in its [alternate] form; a [condition] returning false leaves the field out.
     */
    fun <V> add(name: String, value: V, includeNull: Boolean = true, alternate: Boolean = false, condition: ((V) -> Boolean)? = null): OutputBuilder<T> {
        if (value == null && !includeNull) return this
        if (condition != null && !condition(value)) return this
        put(name, value, alternate)
        return this
    }

    /** Same as [add]. */
    fun <V> field(name: String, value: V, includeNull: Boolean = true, alternate: Boolean = false, condition: ((V) -> Boolean)? = null) =
        add(name, value, includeNull, alternate, condition)

    /** Same as [add]. */
    fun <V> write(name: String, value: V, includeNull: Boolean = true, alternate: Boolean = false, condition: ((V) -> Boolean)? = null) =
        add(name, value, includeNull, alternate, condition)

    protected abstract fun put(name: String, value: Any?, alternate: Boolean)

    abstract fun build(): T

    /** [type]'s locale and display currency applied to [format], for nested outputs. */
    protected fun <F> localised(format: OutputType<F>): OutputType<F> = type?.let { format.localise(it) } ?: format

    companion object {

        /** A date as UTC ISO-8601 text, or in the alternate form as epoch milliseconds. */
        fun dateText(date: Date, alternate: Boolean): String =
            if (alternate) date.time.toString()
            else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

        /** Arrays and collections as lists, maps as entries, other values as themselves. */
        fun itemsOf(value: Any?): List<Any?>? = when (value) {
            is Collection<*> -> value.toList()
            is Array<*> -> value.toList()
            is IntArray -> value.toList()
            is LongArray -> value.toList()
            is DoubleArray -> value.toList()
            is BooleanArray -> value.toList()
            else -> null
        }

        /** The short text of a nested [Output], falling back to its toString. */
        fun textOf(value: Any?, type: OutputType<String>, alternate: Boolean): String = when (value) {
            null -> ""
            is Date -> dateText(value, alternate)
            is Enum<*> -> value.name
            is Output -> value.toOutput(type, alternate) ?: value.toString()
            else -> itemsOf(value)?.joinToString(" ") { textOf(it, type, alternate) } ?: value.toString()
        }
    }

}

package io.renbeza.client.meta.util

/**
 * Describes objects for logs as `SimpleName@hash[value, value, ...]`.
 */
object ObjectFormatter {

    /**
     * Describes [target] by its class name and identity hash, followed by [values]; arrays among
     * the values are spelled out, a null target is described as "null".
     */
    fun format(target: Any?, vararg values: Any?): String {
        val label = if (target == null) "null" else "${target.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(target))}"
        if (values.isEmpty()) return label
        return values.joinToString(", ", "$label[", "]") { describe(it) }
    }

    private fun describe(value: Any?): String = when (value) {
        is Array<*> -> value.contentDeepToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        is BooleanArray -> value.contentToString()
        is ByteArray -> value.contentToString()
        else -> value.toString()
    }

}

/*
 * Writes a value either as itself or, when alternate output is asked for, as a list.
 */
package io.renbeza.client.meta.logging2

import java.util.Locale

class ListConverter(
    private val array: (Any) -> List<*>
) : Converter {

    override fun format(
        locale: Locale,
        levelable: Level,
        level: Int,
        tag: String,
        value: Any,
        alternate: Boolean,
        index: Int?
    ): String {
        // With alternate set, array turns the value into a list written as "[a, b]"; otherwise the
        // value's own toString is used.
        return (if (alternate) formatList(array(value)) else value).toString()
    }

    override fun toString(): String {
        return "[]"
    }
}

/*
 * Tests a regex against the given value or, when a name is set, against that field's raw value. A
 * null regex instead compares that value with the given value, ignoring case.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.LocalisedFields
import java.util.regex.Pattern

class PatternSelector @JvmOverloads constructor(
    val regex: Pattern?,
    val name: String? = null,
    override val isNegated: Boolean = false
): Selector {

    override fun toString(): String = name?.run { "$this${if (isNegated) "!=" else "="}${regex ?: Selector.selfName }" } ?: "$regex"

    override fun matches(data: LocalisedFields, value: String): Boolean {
        // A missing field reads as an empty string.
        val testValue: String = name?.let { data.getRawValue(it) ?: "" } ?: value
        return regex?.matcher(testValue)?.run { find() } ?: testValue.equals(value, true)
    }

}

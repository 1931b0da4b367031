/*
 * Turns log values into text. When the alternate flag is set, a FailureException is printed as its
 * chain of failures, one per line. Any other value goes to the fallback converter, or to toString
 * when there is no fallback or the fallback returns null.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.meta.logging2.Converter
import io.renbeza.client.meta.logging2.Level
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Locale

class FailureConverter(@JvmField val fallback: Converter?) : Converter {

    override fun format(
        locale: Locale,
        levelable: Level,
        level: Int,
        tag: String,
        value: Any,
        alternate: Boolean,
        index: Int?
    ) = when {
        value is FailureException && alternate -> {
            var failure: Failure? = value.failure
            val builder = StringBuilder()
            var first = true
            while (failure != null) {
                if (first) {
                    first = false
                } else {
                    builder.append("\n")
                }
                builder.append(failure)
                // The walk stops at the first failure whose error is null or not a
                // FailureException. For example, failure A whose error is a FailureException
                // carrying B, whose error is an IOException, prints "A\nB".
                failure = (failure.error as? FailureException)?.failure
            }
            builder.toString()
        }
        fallback != null -> {
            fallback.format(
                levelable = levelable,
                locale = locale,
                tag = tag,
                level = level,
                index = index,
                value = value,
                alternate = alternate
            ) ?: value.toString()
        }
        else -> {
            value.toString()
        }
    }

    override fun toString() = ObjectFormatter.format(this)

}

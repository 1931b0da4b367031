/*
 * Extension helpers for a digit test and a known-trait test.
 */
package io.renbeza.client.meta.receipt

import java.util.SortedMap

/**
 * Steps by code point, so any Unicode digit passes; an empty sequence returns true.
 */
fun CharSequence.isDigits(): Boolean {
    var index = 0
    while (index < length) {
        val codePoint = Character.codePointAt(this, index)
        if (!Character.isDigit(codePoint)) return false
        index += Character.charCount(codePoint)
    }
    return true
}

/**
 * True for an empty map, or when at least one value is not unknown.
 */
fun SortedMap<String, Trait>.hasKnownTrait() =
    isEmpty() || values.firstOrNull { !it.isUnknown } != null

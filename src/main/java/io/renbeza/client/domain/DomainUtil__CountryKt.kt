@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import io.renbeza.client.meta.InternalRenbezaApi

// checked per code point, so supplementary digits count as digits
@InternalRenbezaApi
fun CharSequence.digitsOnly(): Boolean {
    var i = 0
    while (i < length) {
        val codePoint = Character.codePointAt(this, i)
        if (!Character.isDigit(codePoint)) return false
        // Advancing by charCount treats a surrogate pair as one code point.
        i += Character.charCount(codePoint)
    }
    // Also reached for empty input, which therefore counts as digits-only.
    return true
}

/*
 * Holds a non-blank variable name, ordered 900. A name that ReceiptFields reports as a known field
 * throws IllegalArgumentException.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.ReceiptFields

class VarTrait(val text: String) : Trait(VAR, 900), ValueHolder {

    init {
        if (text.isBlank()) throw IllegalArgumentException(name)
        if (ReceiptFields.isKnownField(text)) throw IllegalArgumentException("$name: $text in $ReceiptFields")
    }

    override val value get() = text

    override fun toString() = "${super.toString()}=$text"

}

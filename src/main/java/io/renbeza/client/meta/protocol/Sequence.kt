package io.renbeza.client.meta.protocol

/**
 * The sequence [number] of a request, [negative] when it numbers the reply to that request.
 */
data class Sequence(val number: Int, val negative: Boolean) {

    fun withFlag(negative: Boolean): Sequence = if (negative == this.negative) this else copy(negative = negative)

    override fun toString(): String = if (negative) "-$number" else "$number"

}

package io.renbeza.client.meta.format

/** Interface exposing an [Int] property. */
fun interface IntValue {
    /**
     * A single integer; no range is imposed here.
     */
    fun value(): Int
}

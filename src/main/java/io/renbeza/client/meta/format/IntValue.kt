package io.renbeza.client.meta.format

/** Interface exposing an [Int] property. */
interface IntValue {
    /**
     * A single integer; no range is imposed here.
     */
    val value: Int
}

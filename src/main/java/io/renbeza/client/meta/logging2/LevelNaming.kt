/*
 * Maps level numbers to names and back; Int.MIN_VALUE marks an unset level unless overridden.
 */
package io.renbeza.client.meta.logging2

interface LevelNaming {

    val unsetLevel: Int
        get() = Int.MIN_VALUE

    val min: Int
    val max: Int
    fun formatLevel(level: Int, pad: Boolean = false): String?
    fun parseLevel(name: String, defaultLevel: Int? = unsetLevel): Int?

}

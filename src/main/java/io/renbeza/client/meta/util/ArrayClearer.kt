package io.renbeza.client.meta.util

/** Clears arrays that held secrets, so the secret does not stay in memory. */
object ArrayClearer {

    fun clear(array: CharArray) = array.fill('\u0000')

    fun clear(array: ByteArray) = array.fill(0)

    fun clear(array: IntArray) = array.fill(0)

    /** A copy of [array]; with [clobber] the original is cleared. */
    fun copyOf(array: IntArray, clobber: Boolean): IntArray = array.copyOf().also { if (clobber) clear(array) }

}

package io.renbeza.client.domain

/**
 * A password or PIN held as an int array, so it can be wiped once sent.
 */
sealed class RenbezaPassword(val password: IntArray, val key: String? = null) {

    override fun equals(other: Any?): Boolean =
        other is RenbezaPassword && other.javaClass == javaClass && password contentEquals other.password && key == other.key

    override fun hashCode(): Int = password.contentHashCode()

}

package io.renbeza.client.meta.util

/** Something that takes no more changes once [immutable], for good once [disposed]. */
interface Immutability {

    val disposed: Boolean

    fun immutable(): Boolean

}

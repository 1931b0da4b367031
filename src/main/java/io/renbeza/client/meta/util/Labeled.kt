package io.renbeza.client.meta.util

/** Something known by a [name]. */
interface Labeled {

    val name: String

}

package io.renbeza.client.meta.core

/**
 * The behaviour of an action parameter whose value the Renbeza app may reject: when it does, the
 * request fails with a failure of that parameter (1400, 1420) rather than a general one.
 */
object StrictBehaviour {

    override fun toString(): String = "strict"

}

fun strictBehaviour(): StrictBehaviour = StrictBehaviour

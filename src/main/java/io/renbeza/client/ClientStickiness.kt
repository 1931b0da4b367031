package io.renbeza.client

/**
 * How firmly a client stays bound to the Renbeza app it connected to.
 */
enum class ClientStickiness {
    MAXIMUM,
}

package io.renbeza.client

/**
 * How far the client and the Renbeza app agree on an action, an option or a parameter, ordered
 * from [NONE] to [FULL].
 */
enum class ClientCompatibility {
    NONE,
    PARTIAL,
    FULL,
}

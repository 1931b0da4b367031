package io.renbeza.client

/**
 * The kind of Renbeza app build a client targets; [ANY] accepts either.
 */
enum class RenbezaTarget {
    ANY,
    PRODUCTION,
    SANDBOX,
}

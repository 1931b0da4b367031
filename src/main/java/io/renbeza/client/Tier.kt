package io.renbeza.client

/**
 * Where something happened or is processed: in this app ([LOCAL]) or in the Renbeza app ([REMOTE]).
 */
enum class Tier {
    LOCAL,
    REMOTE;

    /** Whether this is [LOCAL]. */
    val local: Boolean get() = this == LOCAL
}


package io.renbeza.client.meta.impl

/**
 * How urgently the Renbeza app asks for the configuration of a terminal to be updated, in
 * increasing order.
 */
enum class ConfigState {
    UP_TO_DATE,
    SHOULD_BE_UPDATED,
    MUST_BE_UPDATED,
}

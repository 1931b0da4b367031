package io.renbeza.client

/**
 * The kind of app behind a [RenbezaTargetApp], as told by its base name.
 */
enum class RenbezaApp {
    RENBEZA_IO,
    WHITE_LABEL,
    THIRD_PARTY,
}

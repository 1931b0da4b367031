package io.renbeza.client.meta.protocol

/**
 * The compatibility a request is carried with, named as the client compatibility levels; carried
 * by name.
 */
enum class Channel {
    FULL, PARTIAL, NONE
}

package io.renbeza.client

/**
 * The party a request, transaction or receipt belongs to.
 */
enum class Entity {
    POS,
}

package io.renbeza.client

/**
 * The key types known to this SDK.
 */
enum class RenbezaKeyTypes : RenbezaKeyType {
    PASSWORD;

    override val unknown: Boolean = false

}

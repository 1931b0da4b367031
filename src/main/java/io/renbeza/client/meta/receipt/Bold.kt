package io.renbeza.client.meta.receipt

/**
 * Prints key or value in bold.
 */
object Bold: Decoration("bold", 400), LineModifier

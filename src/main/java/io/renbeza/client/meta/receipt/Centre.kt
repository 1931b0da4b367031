package io.renbeza.client.meta.receipt

/**
 * Centres a field.
 */
object Centre: Decoration("centre", 500), LineModifier

/*
 * Declares the optional trait, ordered at 100, as a line modifier.
 */
package io.renbeza.client.meta.receipt

object Optional: Trait("optional", 100), LineModifier

/*
 * Singleton uppercase trait, ordered 410 like lowercase; it is a line modifier, not a decoration.
 */
package io.renbeza.client.meta.receipt

object UppercaseTrait : Trait(UPPERCASE, 410), LineModifier

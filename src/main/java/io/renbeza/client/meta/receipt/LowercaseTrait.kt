/*
 * Singleton lowercase trait, ordered 410, a line modifier but not a decoration.
 */
package io.renbeza.client.meta.receipt

object LowercaseTrait : Trait(LOWERCASE, 410), LineModifier

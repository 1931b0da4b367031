/*
 * Singleton mandatory trait, ordered 100, a line modifier but not a decoration.
 */
package io.renbeza.client.meta.receipt

object MandatoryTrait : Trait(MANDATORY, 100), LineModifier

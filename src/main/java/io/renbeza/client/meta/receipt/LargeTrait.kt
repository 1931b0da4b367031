/*
 * Singleton large decoration, ordered 420, that also acts as a line modifier.
 */
package io.renbeza.client.meta.receipt

object LargeTrait : Decoration(LARGE, 420), LineModifier

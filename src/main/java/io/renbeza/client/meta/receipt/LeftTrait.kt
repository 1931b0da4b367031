/*
 * Singleton left decoration, ordered 500, that also acts as a line modifier.
 */
package io.renbeza.client.meta.receipt

object LeftTrait : Decoration(LEFT, 500), LineModifier

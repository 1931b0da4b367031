/*
 * Singleton italic decoration, ordered 401, that also acts as a line modifier.
 */
package io.renbeza.client.meta.receipt

object ItalicTrait : Decoration(ITALIC, 401), LineModifier

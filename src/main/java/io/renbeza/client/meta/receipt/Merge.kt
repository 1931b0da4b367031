/*
 * Declares the merge decoration, ordered at 150, as a line modifier.
 */
package io.renbeza.client.meta.receipt

object Merge: Decoration("merge", 150), LineModifier

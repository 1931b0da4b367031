/*
 * Holds string constants naming the GIROCARD and DCC card types.
 */
package io.renbeza.client.meta.receipt

object CardTypes {

    @JvmField
    val GIROCARD = "GIROCARD"

    @JvmField
    val DCC = "DCC"
}

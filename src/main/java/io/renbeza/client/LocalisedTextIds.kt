package io.renbeza.client

import io.renbeza.client.domain.unmodifiableSetOf
import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * Being Iterable allows for (id in LocalisedTextIds) over the same set that contains checks.
 */
object LocalisedTextIds : Iterable<Int> {

    /**
     * Confirmation text, prompting the customer to confirm a loyalty adjustment to the transaction.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY = 0x64

    /**
     * Confirmation text, prompting the customer to confirm a surcharge applied to the transaction.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_SURCHARGE = 0x6E

    /**
     * Confirmation text, prompting the customer to confirm a tip added to the transaction.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_TIP = 0x78

    /**
     * Confirmation text, prompting the customer to confirm a Dynamic Currency Conversion adjustment
     * to the transaction.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_DCC = 0x82

    /**
     * Confirmation text, prompting the customer to accept storing their card.
     */
    const val TEXT_CONFIRM_STORE_CARD = 0xc8

    /**
     * PUBLICATION lets concurrent first reads build the set more than once, but only one instance
     * is ever published. A new constant must be added here too, or ids, the iterator and contains
     * will not know it.
     */
    private val idsLazy = lazy<Set<Int>>(PUBLICATION) {
        return@lazy unmodifiableSetOf(TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY, TEXT_CONFIRM_AMOUNT_CHANGE_SURCHARGE, TEXT_CONFIRM_AMOUNT_CHANGE_TIP, TEXT_CONFIRM_AMOUNT_CHANGE_DCC, TEXT_CONFIRM_STORE_CARD)
    }

    /**
     * List of all localised text ids, referenced by the constants in this class.
     */
    @JvmStatic
    val ids: Set<Int> by idsLazy

    override fun iterator(): Iterator<Int> {
        return ids.iterator()
    }

    /**
     * Checks whether the specified id is present in the set of ids referenced by the
     * constants in this class.
     */
    @JvmStatic
    infix operator fun contains(id: Int): Boolean {
        // Supports id in LocalisedTextIds. Ids outside the constants above give false.
        return id in ids
    }
}

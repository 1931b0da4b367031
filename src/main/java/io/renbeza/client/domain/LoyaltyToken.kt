package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.ShortLived

/**
 * Represents an identification for carrying out a loyalty program. Identifies the payment card used,
 * as a tokenized PAN.
 *
 * Note: The information contained in this result is to be considered
 * [ShortLived]: it should not be stored and should, once presented, be deleted.
 *
 * @property [token] The tokenized PAN, as hex.
 * @property [scheme] The card's scheme.
 * @property [partialPan] the partial PAN.
 * @property [acquirerAid] the chosen acquirer AID for the transaction, if available.
 * @property [cardData] extra on the card, if available.
 */
@ShortLived
interface LoyaltyToken : Output, LoyaltyId {

    /**
     * The `AID` used alongside the [token].
     */
    val aid: Aid

    /**
     * Returns the tokenized PAN, as hex.
     */
    val token: String

    /**
     * Returns the loyalty tokens' scheme.
     */
    val scheme: Scheme

    /**
     * Returns optional cardData, if it is available.
     */
    val cardData: CardData?

    /**
     * Returns partial PAN.
     */
    val partialPan: String

    /**
     * Returns the acquirer [AID][AcquirerAid] that was applied, or `null` if none were.
     */
    val acquirerAid: AcquirerAid?

    /**
     * Returns the [token] as the ID.
     */
    val id: String?
        get() = token

    /**
     * Declared without a body. Every class inherits equals and hashCode from Any, so
     * implementations are not forced to override them. The contract rests on each implementation.
     */
    override fun equals(other: Any?): Boolean

    /**
     * Keep consistent with equals: objects that are equal must return the same hash.
     */
    override fun hashCode(): Int

}

package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.meta.ShortLived
import java.util.Currency
import java.util.Locale

/**
 * Provides information about a card read during a transaction.
 */
@ShortLived
public interface CardData : Output {

    /**
     * The amount read from the card, if any.
     */
    public val amount: Amount?

    /**
     * The currency used with the card, if any.
     */
    public val cardCurrency: Currency?

    /**
     * The locales used with the card, by their codes, if any.
     */
    public val cardLocales: Map<String, Locale>?

    /**
     * The acquirer **AID** that is the basis for the transaction.
     */
    public val acquirerAid: AcquirerAid

    /**
     * The EMV **AID** that is the basis for the transaction.
     */
    public val aid: Aid

    /**
     * True if this card is on a consumer device.
     */
    public val consumerDevice: Boolean

    /**
     * Every card-data implementation reports immutable unless it overrides this.
     */
    override fun immutable(): Boolean {
        return true
    }

    override fun toString(): String
    /**
     * Abstract, so implementations must define value equality and keep hashCode in step with it.
     */
    override fun equals(other: Any?): Boolean
    override fun hashCode(): Int

    /**
     * Encodes this object as a property, serialization, or string.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}

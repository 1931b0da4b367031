/*
 * Represents a loyalty token tied to a card scheme, a partial PAN and an AID, which can later
 * carry card details whose AIDs match. Every structured form is written by Formatter.addFields
 * into a target-specific OutputBuilder, and toOutput selects the form from the delegate of the
 * requested type. cardData starts null and changes only through attachCardData.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.dispatch.AidAppendable
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.ErrorFactory
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localise
import io.renbeza.client.meta.dispatch.parseJson
import io.renbeza.client.meta.dispatch.render
import java.util.Objects

class LoyaltyTokenImpl(
    override val token: String,
    override val scheme: Scheme,
    override val partialPan: String,
    override val aid: Aid,
    override val acquirerAid: AcquirerAid?
) : LoyaltyToken, AidAppendable {

    /**
     * Writable only inside this class; attachCardData is the only setter, which keeps stored
     * details consistent with aid and acquirerAid.
     */
    override var cardData: CardDetails? = null
        private set

    override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) =
        formatter.addFields(builder, this, alternate, index)

    // Card data is only attached when its AIDs match those of this token.
    fun attachCardData(cardDetails: CardDetails?) = this.apply {
        // A null argument leaves any earlier cardData in place and still returns this.
        if (cardDetails != null) {
            // Both AIDs must match exactly; a null acquirerAid on one side matches only null on
            // the other.
            if (cardDetails.aid != aid || cardDetails.acquirerAid != acquirerAid) {
                val message = "${cardDetails} !~ ${this}"
                val client = ClientRegistry.currentClient
                // The exception is passed through ErrorFactory with the current client before it
                // is thrown, and the message joins both toString forms with !~.
                throw ErrorFactory.bind(IllegalArgumentException(message, null), client)
            }
            cardData = cardDetails
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is LoyaltyTokenImpl) {
            return false
        }
        if (this === other) {
            return true
        }
        // acquirerAid and cardData take no part, so tokens that differ only there are equal;
        // hashCode uses the same four fields.
        return scheme == other.scheme && partialPan == other.partialPan && aid == other.aid &&
            token == other.token
    }

    override fun hashCode() = Objects.hash(token, scheme, partialPan, aid)

    override fun toString() = formatter.describe(this)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T? = when (type.delegate()) {
        // Short output is the bare token, while STRING without alternate gives token-scheme from
        // describe.
        OutputTypes.SHORT_STRING -> formatter.toTokenString(this) as T
        OutputTypes.STRING -> (if (alternate) formatter.toTokenString(this) else formatter.describe(this)) as T
        OutputTypes.JSON -> formatter.toJson(this, type as OutputType<String>, alternate) as T
        // Reuses the JSON branch with the type localised from this request and parses the
        // resulting string.
        OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
        OutputTypes.CSV -> formatter.toText(this, type as OutputType<String>, alternate, index) as T
        OutputTypes.BUNDLE -> formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
        else -> type.render(this, alternate, index, logLevel, tag)
    }

    companion object {
        @JvmField
        val formatter = Formatter()
    }

    class Formatter {
        /**
         * The order of these calls fixes the field order of every structured form; alternate is
         * forwarded only with cardData.
         */
        fun <T> addFields(
            builder: OutputBuilder<T>,
            loyaltyToken: LoyaltyTokenImpl,
            alternate: Boolean,
            index: Int?
        ): OutputBuilder<T> =
            builder
                .add("token", loyaltyToken.token)
                .add("scheme", loyaltyToken.scheme)
                .add("partialPan", loyaltyToken.partialPan)
                .add("aid", loyaltyToken.aid)
                .add("acquirerAid", loyaltyToken.acquirerAid, false)
                .add("cardData", loyaltyToken.cardData, false, alternate)

        fun toBundle(
            loyaltyToken: LoyaltyTokenImpl,
            bundle: OutputType<PersistableBundle>,
            alternate: Boolean
        ): PersistableBundle {
            return addFields(BundleOutput(bundle), loyaltyToken, alternate, null).build()
        }

        fun toTokenString(loyaltyToken: LoyaltyTokenImpl): String = loyaltyToken.token

        /**
         * The CSV index goes both to CsvOutput and to addFields, whereas bundle and JSON output
         * pass null.
         */
        fun toText(loyaltyToken: LoyaltyTokenImpl, csv: OutputType<String>, alternate: Boolean, index: Int?) =
            addFields(CsvOutput(csv, index), loyaltyToken, alternate, index).build()

        fun describe(loyaltyToken: LoyaltyTokenImpl): String = "${loyaltyToken.token}-${loyaltyToken.scheme}"

        fun toJson(loyaltyToken: LoyaltyTokenImpl, json: OutputType<String>, alternate: Boolean) =
            addFields(JsonOutput(json), loyaltyToken, alternate, null).build()
    }

}

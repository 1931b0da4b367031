/*
 * Holds the inputs for starting a refund: an amount, an optional scheme and point-of-sale
 * reference, and a dcc flag wrapped in an Action.Parameter. It follows the purchase parameters
 * with fewer fields. Instances come from Factory.of or from a Builder, which can be seeded from
 * existing parameters or a RefundTransaction, edited, and built into a new immutable object. A dcc
 * left unset in the Builder becomes Action.Parameter.nullParameter() on build.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.DelicateRenbezaApi
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Objects

/**
 * Amount has no default, so internal callers must pass it, although null is accepted.
 */
public class RefundParameters internal constructor(
        public val amount: Amount?,
        public val scheme: Scheme? = null,
        public val posReferenceNumber: String? = null,
        public val dcc: Action.Parameter<Boolean?> = Action.Parameter.nullParameter()
) {

    public fun builder(): Builder {
        return Builder(this)
    }

    /**
     * Null and other types fail the is-check before the identity shortcut; otherwise all four
     * properties are compared with ==.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RefundParameters) {
            return false
        }
        if (this === other) {
            return true
        }
        return amount == other.amount &&
                scheme == other.scheme &&
                posReferenceNumber == other.posReferenceNumber &&
                dcc == other.dcc
    }

    /**
     * dcc is left out of the hash, so refunds that differ only in dcc share a hash while staying
     * unequal.
     */
    override fun hashCode(): Int {
        return Objects.hash(amount, scheme, posReferenceNumber)
    }

    /**
     * Missing values print as placeholders, and dcc appears only when its wrapped value is
     * non-null.
     */
    override fun toString(): String {
        return "amount: ${amount ?: "late"}" +
                "; scheme: ${scheme ?: "default"}" +
                "; pos-ref-number: ${posReferenceNumber ?: "none"}" +
                (if (dcc.value != null) "; dcc: $dcc" else "")
    }

    public class Builder() {

        /**
         * Copies all four fields; with null, every field stays null, the same as the empty
         * constructor.
         */
        public constructor(parameters: RefundParameters?): this() {
            this.amount = parameters?.amount
            this.scheme = parameters?.scheme
            this.posReferenceNumber = parameters?.posReferenceNumber
            this.dcc = parameters?.dcc
        }

        public constructor(refund: RefundTransaction): this(refund.parameters)

        @JvmField public var amount: Amount? = null

        @JvmField public var scheme: Scheme? = null

        @JvmField public var posReferenceNumber: String? = null

        @JvmField public var dcc: Action.Parameter<Boolean?>? = null

        /**
         * Converts minor units through amountOf and delegates to amount(Amount?).
         */
        public fun amount(minor: Long, currencyCode: Any): Builder {
            return amount(amountOf(minor, currencyCode))
        }

        public fun amount(amount: Amount?): Builder {
            this.amount = amount
            return this
        }

        @DelicateRenbezaApi public fun amount(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Builder {
            return amount(amountOf(major, currencyCode, roundingMode))
        }

        /**
         * An unset dcc becomes a null parameter, while the other fields pass through as they are.
         */
        public fun build(): RefundParameters {
            return RefundParameters(amount, scheme, posReferenceNumber, dcc ?: Action.Parameter.nullParameter())
        }

        /**
         * Both compatibility arguments default to null, and a missing supportability falls back to
         * compatibility, the reverse of the purchase builder's fallback; JvmOverloads also exposes
         * dcc(Boolean?) to Java.
         */
        @DelicateRenbezaApi @JvmOverloads public fun dcc(dcc: Boolean?, supportability: ClientCompatibility? = null, compatibility: ClientCompatibility? = null): Builder {
            this.dcc = Action.Parameter.of(dcc, supportability ?: compatibility, compatibility)
            return this
        }

        public fun posReferenceNumber(posReferenceNumber: String?): Builder {
            this.posReferenceNumber = posReferenceNumber
            return this
        }
        
        public fun scheme(scheme: Scheme?): Builder {
            this.scheme = scheme
            return this
        }
        
        /**
         * Prints only the amount, or null when it is unset.
         */
        override fun toString(): String {
            return amount.toString()
        }

    }

    public companion object Factory {
        
        /**
         * Unlike the constructor, scheme and posReferenceNumber must be passed explicitly; a null
         * dcc is still wrapped with Action.Parameter.of.
         */
        @JvmStatic @JvmOverloads public fun of(amount: Amount?, scheme: Scheme?, posReferenceNumber: String?, dcc: Boolean? = null): RefundParameters {
            return RefundParameters(amount, scheme, posReferenceNumber, Action.Parameter.of(dcc))
        }

    }

}

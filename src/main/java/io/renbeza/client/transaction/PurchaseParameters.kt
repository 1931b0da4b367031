/*
 * Holds the inputs used to start a payment or loyalty transaction. The constructor is internal, so
 * instances come from one of two places: Factory.of, which wraps the three optional flags into
 * Action.Parameter values, or a mutable Builder. A Builder can be seeded from existing parameters
 * or from a transaction's parameters, changed through fluent setters or its public fields, and
 * turned into a new immutable instance by build. The Builder keeps unset flag parameters as null,
 * and build replaces each of them with Action.Parameter.nullParameter(), so a built instance never
 * holds null for dcc, surcharge or tipping.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.Require
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Objects

/**
 * Immutable object holding initiation parameters for [payment][io.renbeza.client.Client.startPayment] 
 * and [loyalty][io.renbeza.client.Client.startLoyalty] [transactions][Transaction].
 */
public class PurchaseParameters internal constructor(

        /**
         * Purchase amount.
         */
        public val amount: Amount? = null,

        /**
         * The requested card scheme, i.e., primary and co-branded card applications supported by a single terminal.
         */
        public val scheme: Scheme? = null,

        /**
         * The point of sale product identification, auditing, reconciliation, or tracking account.         
         */
        public val posReferenceNumber: String? = null,

        /**
         * Whether to initiate Dynamic Currency Conversion or not.
         */       
        public val dcc: Action.Parameter<Boolean?> = Action.Parameter.nullParameter(),

        public val surcharge: Action.Parameter<Boolean?> = Action.Parameter.nullParameter(),

        /**
         * Adds a tip selection to the seller UI.
         */
        public val tipping: Action.Parameter<Tipping?> = Action.Parameter.nullParameter(),
        
        /**
         * Requests that the [credential][Credential] used for this payment is being stored on the 
         * [SoftPOS terminal][io.renbeza.client.terminal.Terminal] for later use.
         */
        @Require(privileges = arrayOf(Privileges.STORE_CARD))
        public val storeCard: StoreCard? = null

) {

    /**
     * Returns a Builder pre-filled with this instance's fields, so a caller can change one value
     * and build a modified copy while this object stays as it is.
     */
    public fun builder(): Builder {
        return Builder(this)
    }

    /**
     * The is-check runs first, so null or any other type yields false before the identity
     * shortcut; otherwise the properties are compared pairwise.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PurchaseParameters) {
            return false
        }
        if (this === other) {
            return true
        }
        return amount == other.amount &&
                scheme == other.scheme &&
                posReferenceNumber == other.posReferenceNumber &&
                dcc == other.dcc &&
                surcharge == other.surcharge &&
                tipping == other.tipping &&
                storeCard === other.storeCard
    }

    /**
     * Hashes only amount, scheme and posReferenceNumber, which equals also checks, so equal
     * objects share a hash; instances that differ only in the flags or storeCard collide.
     */
    override fun hashCode(): Int {
        return Objects.hash(amount, scheme, posReferenceNumber)
    }

    /**
     * Always prints the first three fields, using placeholders for missing ones, and appends the
     * flag and storeCard sections only when they are set; with only an amount it yields "amount:
     * <amount>; scheme: default; pos-ref-number: none".
     */
    override fun toString(): String {
        return "amount: ${amount ?: "late"}" +
                "; scheme: ${scheme ?: "default"}" +
                "; pos-ref-number: ${posReferenceNumber ?: "none"}" +
                (if (dcc.value != null) "; dcc: $dcc" else "") +
                (if (surcharge.value != null) "; surcharge: $surcharge" else "") +
                (if (tipping.value != null) "; tipping: $tipping" else "") +
                (if (storeCard != null) "; store-card: $storeCard" else "")
    }

    /**
     * Mutable counterpart for assembling parameters step by step; the no-argument form starts with
     * every field null, and each setter returns the same Builder for chaining.
     */
    public class Builder() {

        public constructor(payment: LoyaltyTransaction): this(payment.parameters)

        public constructor(payment: PaymentTransaction): this(payment.parameters)

        /**
         * Copies every field from the given instance; with null, every field stays null, which
         * gives the same state as the empty constructor.
         */
        public constructor(parameters: PurchaseParameters?): this() {
            this.amount = parameters?.amount
            this.scheme = parameters?.scheme
            this.posReferenceNumber = parameters?.posReferenceNumber
            this.dcc = parameters?.dcc
            this.surcharge = parameters?.surcharge
            this.tipping = parameters?.tipping
            this.storeCard = parameters?.storeCard
        }

        /**
         * The public JVM fields let Java callers assign values directly without the setter
         * methods; build reads whatever the fields hold at the moment it is called.
         */
        @JvmField public var amount: Amount? = null

        @JvmField public var scheme: Scheme? = null

        @JvmField public var posReferenceNumber: String? = null

        /**
         * Null means the flag was never set, and build turns it into a null parameter.
         */
        @JvmField public var dcc: Action.Parameter<Boolean?>? = null

        @JvmField public var surcharge: Action.Parameter<Boolean?>? = null

        @JvmField public var tipping: Action.Parameter<Tipping?>? = null

        @JvmField public var storeCard: StoreCard? = null

        /**
         * Converts minor units and a currency code through amountOf, then delegates to
         * amount(Amount?), so every overload sets the same field.
         */
        public fun amount(minor: Long, currencyCode: Any): Builder {
            return amount(amountOf(minor, currencyCode))
        }

        public fun amount(amount: Amount?): Builder {
            this.amount = amount
            return this
        }

        /**
         * Converts a major-unit decimal through amountOf with the supplied rounding mode, then
         * stores it like the other overloads.
         */
        @DelicateRenbezaApi public fun amount(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Builder {
            return amount(amountOf(major, currencyCode, roundingMode))
        }

        /**
         * Unset dcc, surcharge and tipping become null parameters, while amount, scheme,
         * posReferenceNumber and storeCard pass through unchanged, nulls included; reassigning
         * builder fields afterwards does not alter the returned object.
         */
        public fun build(): PurchaseParameters {
            return PurchaseParameters(amount, scheme, posReferenceNumber, dcc ?: Action.Parameter.nullParameter(), surcharge ?: Action.Parameter.nullParameter(), tipping ?: Action.Parameter.nullParameter(), storeCard)
        }

        public fun dcc(dcc: Boolean?): Builder {
            this.dcc = Action.Parameter.of(dcc)
            return this
        }

        /**
         * A null or omitted compatibility takes the supportability value, so dcc(true, s) stores s
         * for both.
         */
        @DelicateRenbezaApi @JvmOverloads public fun dcc(dcc: Boolean?, supportability: ClientCompatibility?, compatibility: ClientCompatibility? = null): Builder {
            this.dcc = Action.Parameter.of(value = dcc, supportability = supportability, compatibility = compatibility ?: supportability)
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

        @DelicateRenbezaApi public fun storeCard(storeCard: StoreCard?): Builder {
            this.storeCard = storeCard
            return this
        }

        /**
         * Wraps the value, null included, with Action.Parameter.of and supplies no compatibility
         * data.
         */
        public fun surcharge(surcharge: Boolean?): Builder {
            this.surcharge = Action.Parameter.of(surcharge)
            return this
        }

        /**
         * Uses the same fallback as the dcc overload: a missing compatibility takes the
         * supportability value.
         */
        @DelicateRenbezaApi @JvmOverloads public fun surcharge(surcharge: Boolean?, supportability: ClientCompatibility?, compatibility: ClientCompatibility? = null): Builder {
            this.surcharge = Action.Parameter.of(surcharge, supportability, compatibility ?: supportability)
            return this
        }

        public fun tipping(tipping: Tipping?): Builder {
            this.tipping = Action.Parameter.of(tipping)
            return this
        }

        /**
         * Unlike the dcc and surcharge overloads, this one takes only a compatibility value;
         * supportability is left to the default of Action.Parameter.of.
         */
        @DelicateRenbezaApi public fun tipping(tipping: Tipping?, compatibility: ClientCompatibility?): Builder {
            this.tipping = Action.Parameter.of(value = tipping, compatibility = compatibility)
            return this
        }

        /**
         * Shows only the amount, printing null when none is set, rather than the whole parameter
         * set.
         */
        override fun toString(): String {
            return amount.toString()
        }

    }

    public companion object Factory {

        /**
         * Wraps dcc, surcharge and tipping with Action.Parameter.of even when they are null, so
         * this path does not use nullParameter as build does; the JvmOverloads variants let Java
         * callers drop trailing arguments from the right.
         */
        @JvmStatic @JvmOverloads public fun of(amount: Amount?, scheme: Scheme? = null, posReferenceNumber: String? = null, dcc: Boolean? = null, surcharge: Boolean? = null, tipping: Tipping? = null, @Require(privileges = arrayOf(Privileges.STORE_CARD)) storeCard: StoreCard? = null): PurchaseParameters {
            return PurchaseParameters(amount, scheme, posReferenceNumber, Action.Parameter.of(dcc), Action.Parameter.of(surcharge), Action.Parameter.of(tipping), storeCard)
        }

    }

}

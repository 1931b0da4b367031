/*
 * Collects top-level helpers for the domain types: destructuring component functions, derived
 * transaction amounts, tip totals, store lookups by acquirer store id, label validation and
 * factory shortcuts for schemes, integrators and username/password credentials. JvmMultifileClass
 * with JvmName puts these functions on a Java facade class named DomainUtil, which other files may
 * also contribute to. The helpers keep no state, and the variants with nullable receivers treat a
 * null store or collection as empty instead of failing. The Amount arithmetic here relies on
 * Amount operator overloads that accept nullable operands.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

import io.renbeza.client.Entity
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.InternalRenbezaApi

import java.util.Collections
import java.util.Locale
import java.util.TimeZone

//
// Other
//

fun schemeOf(id: Int, name: String? = null): Scheme {
    return Scheme.of(id, name)
}

/**
 * Component functions let callers destructure these domain types, as in val (id, name) = scheme;
 * the number on each function fixes where its value lands in the destructured order.
 */
operator fun Scheme.component1(): Int = id

operator fun Scheme.component2(): String? = name

operator fun LoyaltyToken.component1(): String = token

operator fun LoyaltyToken.component2(): Scheme = scheme

operator fun LoyaltyToken.component3(): String = partialPan

operator fun LoyaltyToken.component4(): Aid = aid

operator fun LoyaltyToken.component5(): AcquirerAid? = acquirerAid

operator fun LoyaltyToken.component6(): CardData? = cardData

operator fun Dcc.component1(): Amount = amount

operator fun Dcc.component2(): String = provider

operator fun Dcc.component3(): Double = exchangeRate

operator fun Dcc.component4(): String = exchangeRateSource

operator fun Dcc.component5(): Long = exchangeRateDate

operator fun Dcc.component6(): Double? = markup

/**
 * Also callable on a null receiver; the receiver, null or not, is handed straight to
 * Integrator.Builder.
 */
fun Integrator?.builder() = Integrator.Builder(this)

/**
 * JvmOverloads gives Java callers a variant without secret; the chain sets target, id and secret
 * in that order on the builder from builder().
 */
@JvmOverloads
fun Integrator?.builderForTarget(target: RenbezaTarget, integratorId: String, secret: IntArray? = null) = builder()
        .target(target)
        .id(integratorId)
        .secret(secret, true)

operator fun Integrator.component1(): String = id

operator fun Integrator.component2(): String = merchant

operator fun Integrator.component3(): IntArray = secret

operator fun Integrator.component4(): IntegratorEnvironment = environment

operator fun Integrator.component5(): RenbezaTarget = target

operator fun Integrator.component6(): List<RenbezaTargetApp>? = targetApps

operator fun Integrator.component7(): String? = label

@InternalRenbezaApi
fun checkLabel(label: String, scope: Any? = null): String {
    // labels may be given with the SDK prefix, which is not part of the validated label
    var checked = label.lowercase(Locale.ROOT)
    if (checked.startsWith("io.renbeza.")) {
        // Strips the 11 characters of "io.renbeza.", so "io.renbeza.pay.app" becomes "pay.app";
        // the prefix is matched after lowercasing, so "IO.Renbeza." is stripped too.
        checked = checked.drop(11)
    }

    // validate or throw
    if (!"[a-z][.a-z]+[a-z]".toRegex().matches(checked)) {
        // The regex needs at least three characters, with a letter at each end and only letters or
        // dots between, so "pay.app" passes while "pay." and "ab" throw; the message shows the
        // normalized label and, when given, the scope.
        throw IllegalArgumentException("invalid label: '$checked'${if (scope == null) "" else " != '$scope'"}")
    }

    return checked
}

operator fun ReceiptToken.component1(): String = token

operator fun ReceiptToken.component2(): Scheme = scheme

/**
 * Pairs the result of name(field) with the value read through the receipt's get operator for the
 * same field.
 */
fun Receipt.nameAndValue(field: String) = name(field) to this[field]

/**
 * toSet drops duplicates before wrapping, and the wrapper makes any write throw
 * UnsupportedOperationException.
 */
@Suppress("NOTHING_TO_INLINE")
@InternalRenbezaApi
inline fun <T> unmodifiableSetOf(vararg elements: T): Set<T> = Collections.unmodifiableSet(elements.toSet())

/**
 * A null store yields an empty set, and duplicate acquirer store ids collapse to one entry.
 */
fun Store?.acquirerStoreIds(): Set<String> {
    return this?.acquirerStores?.map { it.acquirerStoreId }?.toSet() ?: emptySet()
}

/**
 * Matching ignores case, so "ab12" finds "AB12"; a null store or a null id gives false.
 */
fun Store?.contains(acquirerStoreId: String?): Boolean {
    return this != null && acquirerStoreId != null && acquirerStores.firstOrNull {
        it.acquirerStoreId.equals(acquirerStoreId, true)
    } != null
}

/**
 * Acquirer stores without a processor are skipped.
 */
fun Store?.processors(): Set<PaymentProcessor> {
    return this?.acquirerStores?.mapNotNull { it.processor }?.toSet() ?: emptySet()
}

operator fun Store.component1(): Long = id

/**
 * Rebuilt from acquirerStores on every call rather than stored.
 */
operator fun Store.component2(): Set<String> = acquirerStoreIds()

operator fun Store.component3(): String = name

operator fun Store.component4(): String = address

operator fun Store.component5(): String = zip

operator fun Store.component6(): String = city

operator fun Store.component7(): Country = country

operator fun Store.component8(): String? = phone

operator fun Store.component9(): String? = businessRegistrationNumber

operator fun Store.component10(): TimeZone? = timeZone

operator fun Store.component11(): String? = partnerId

operator fun AcquirerStore.component1(): PaymentProcessor? = processor

operator fun AcquirerStore.component2(): String = acquirerStoreId

operator fun AcquirerStore.component3(): Long = id

operator fun Transaction.component1(): Entity = entity

operator fun Transaction.component2(): String? = requestId

operator fun Transaction.component3(): String = batchNumber

operator fun Transaction.component4(): Long = date

operator fun Transaction.component5(): Aid = aid

operator fun Transaction.component6(): String? = partialPan

operator fun Transaction.component7(): Amount = amount

operator fun Transaction.component8(): TransactionType = type

operator fun Transaction.component9(): TransactionState = state

operator fun TransactionCvm.component1(): String = name

operator fun TransactionCvm.component2(): Boolean = unknown

operator fun TransactionState.component1(): String = name

operator fun TransactionState.component2(): Boolean = unknown

operator fun TransactionState.component3(): Boolean = final

operator fun TransactionType.component1(): String = name

operator fun TransactionType.component2(): Boolean = unknown

/**
 * Subtracts both the tip and the surcharge from the total: with amount 1000, tip 100 and surcharge
 * 50 this gives 850.
 */
val Transaction.amountSubtotal get() = amount - tip?.amount - surcharge

val Transaction.amountTip get() = tip?.amount

val Transaction.amountWithoutTip get() = amount - amountTip

/**
 * Converts the raw surcharge to Long and wraps it in the transaction's currency; null when there
 * is no surcharge.
 */
val Transaction.amountSurcharge get() = surcharge?.let { amountOf(it.toLong(), amount.currency) }

val Transaction.amountWithoutSurcharge get() = amount - surcharge

/**
 * What was added on top of the subtotal: in the example above, 1000 - 850 = 150, the tip plus the
 * surcharge.
 */
val Transaction.amountAdded get() = amount - amountSubtotal

operator fun Tip.component1(): Amount = amount

operator fun Tip.component2(): String? = employeeReference

/**
 * Returns null rather than a zero amount when the collection is null, empty or has no tips;
 * otherwise the first tip starts the sum and later tips are added, so tips of 100 and 50 give 150.
 */
fun Collection<Transaction>?.tips(): Amount? {
    var amount: Amount? = null
    if (!isNullOrEmpty()) {
        for (transaction in this) {
            val tip = transaction.tip ?: continue
            if (amount == null) amount = tip.amount
            else amount += tip.amount
        }
    }
    return amount
}

/**
 * Collects into a fresh mutable map, and the overload below does the work.
 */
fun Collection<Transaction>?.tipsPerEmployee(): Map<String?, Amount> = tipsPerEmployee(mutableMapOf<String?, Amount>())

@JvmName("tipsPerEmployee")
fun <M : MutableMap<String?, Amount>> Collection<Transaction>?.tipsPerEmployee(out: M): M {
    this ?: return out
    for (transaction in this) {
        val tip = transaction.tip ?: continue
        val employeeReference = tip.employeeReference
        // For the first tip under a key, out[employeeReference] is null, so this relies on Amount
        // plus accepting a null right operand.
        out[employeeReference] = tip.amount + out[employeeReference]
    }
    return out
}

/**
 * Lets callers write credentials + token as shorthand for withUnlockToken.
 */
operator fun RenbezaCredentials.plus(unlockToken: CharArray?): RenbezaCredentials = withUnlockToken(unlockToken)

/**
 * These overloads forward unchanged to UsernamePassword.Factory; they differ in whether the
 * password arrives encrypted, with a key or a key name, or as plain characters.
 */
fun usernamePasswordOf(username: CharArray, encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true,
                       unlockToken: CharArray? = null) = UsernamePassword.Factory.of(username, encryptedPassword, key, clobber, unlockToken)

fun usernamePasswordOf(username: CharArray, encryptedPassword: ByteArray, name: String, clobber: Boolean = true,
                       unlockToken: CharArray? = null) = UsernamePassword.Factory.of(username, encryptedPassword, name, clobber, unlockToken)

fun usernamePasswordOf(username: CharArray, password: CharArray, key: RenbezaKey, unlockToken: CharArray? = null) =
        UsernamePassword.Factory.of(username, password, key, unlockToken)

fun usernamePasswordOf(username: CharArray, password: CharArray, clobber: Boolean = true,
                       unlockToken: CharArray? = null) = UsernamePassword.Factory.of(username, password, clobber, unlockToken)

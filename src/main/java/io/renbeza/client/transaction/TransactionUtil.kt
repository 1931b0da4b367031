@file:JvmMultifileClass
@file:JvmName("TransactionUtil")

package io.renbeza.client.transaction

import androidx.annotation.StringRes
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import java.util.Locale

/** @suppress */
const val TRANSACTION_FAILURE_CODE_MAX = 1999

/** @suppress */
const val TRANSACTION_FAILURE_CODE_MIN = 1000

/** Component 1. */
operator fun PurchaseParameters.component1() = amount

/** Component 2. */
operator fun PurchaseParameters.component2() = scheme

/** Component 3. */
operator fun PurchaseParameters.component3() = posReferenceNumber

/** Component 4. */
operator fun PurchaseParameters.component4(): Boolean? = dcc.value

/** Component 5. */
operator fun PurchaseParameters.component5(): Boolean? = surcharge.value

/** Component 6. */
operator fun PurchaseParameters.component6(): Tipping? = tipping.value

/** Component 7. */
operator fun PurchaseParameters.component7() = storeCard

/** Component 1. */
operator fun RefundParameters.component1() = amount

/** Component 2. */
operator fun RefundParameters.component2() = scheme

/** Component 3. */
operator fun RefundParameters.component3() = posReferenceNumber

/** Component 4. */
operator fun RefundParameters.component4(): Boolean? = dcc.value

/**
 * Setting storeCard requires the STORE_CARD privilege. Amount has no default here, unlike for
 * refunds, so it must be passed even when null.
 */
fun purchaseParametersOf(
        amount: Amount?, scheme: Scheme? = null, posReferenceNumber: String? = null, dcc: Boolean? = null,
        surcharge: Boolean? = null, tipping: Tipping? = null,
        @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
) = PurchaseParameters.of(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard)

/**
 * Every refund field defaults to null, so refundParametersOf() can be called with no arguments.
 */
fun refundParametersOf(
        amount: Amount? = null, scheme: Scheme? = null, posReferenceNumber: String? = null, dcc: Boolean? = null,
) = RefundParameters.of(amount, scheme, posReferenceNumber, dcc)

/** Component 1. */
operator fun TippingVariant.component1() = name

/** Component 2. */
operator fun TippingVariant.component2() = total

/** Component 3. */
operator fun TippingVariant.component3() = beforeTap

/** Component 4. */
operator fun TippingVariant.component4() = unknown

/**
 * highTip defaults to 100.0 and percentages to null. Both are passed unchanged to Tipping.of.
 */
fun posAppTippingOptionsOf(
        variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null,
        employeeReference: String? = null,
) = Tipping.of(variant, highTip, percentages, employeeReference)

fun renbezaAppTippingOptionsOf(employeeReference: String? = null) = Tipping.of(employeeReference)

/**
 * Delegates to posAppTippingOptionsOf with the same defaults.
 */
fun tippingOf(
        variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null,
        employeeReference: String? = null,
) = posAppTippingOptionsOf(variant, highTip, percentages, employeeReference)

/**
 * Delegates to renbezaAppTippingOptionsOf.
 */
fun tippingOf(employeeReference: String? = null) = renbezaAppTippingOptionsOf(employeeReference)

fun tippingOff() = Tipping.off()

// ---------------------------------------------------------------------------------------------

/** Callback invoked when a batch operation ends. */
@HandledThread
typealias BatchCallback = (error: Throwable?) -> Unit

/** Same as [BatchCallback]. */
@Deprecated("", ReplaceWith("BatchCallback"))
@HandledThread
typealias BatchConsumer = BatchCallback

/** Callback invoked when a receipt operation ends. */
@HandledThread
typealias ReceiptCallback = (error: Throwable?) -> Unit

/** Same as [ReceiptCallback]. */
@Deprecated("", ReplaceWith("ReceiptCallback"))
@HandledThread
typealias ReceiptConsumer = ReceiptCallback

/** Callback invoked with a single transaction or an error. */
@HandledThread
typealias SingleTransactionCallback = (transaction: Transaction?, error: Throwable?) -> Unit

/** Same as [SingleTransactionCallback]. */
@Deprecated("", ReplaceWith("SingleTransactionCallback"))
@HandledThread
typealias SingleTransactionConsumer = SingleTransactionCallback

/** Callback invoked with a list of transactions or an error. */
@HandledThread
typealias ListTransactionCallback = (transactions: List<Transaction>?, error: Throwable?) -> Unit

/** Same as [ListTransactionCallback]. */
@Deprecated("", ReplaceWith("ListTransactionCallback"))
@HandledThread
typealias ListTransactionConsumer = ListTransactionCallback

/** Action invoked with a list of transactions or an error. */
@HandledThread
typealias ListTransactionAction = (transactions: List<Transaction>?, error: Throwable?) -> Unit

// ---------------------------------------------------------------------------------------------

/**
 * Sets the `null`able [text] resource as the app text for [id].
 */
operator fun TransactionRequestOptions.set(id: Int, @StringRes text: Int?) {
    // A null resource is stored as is, under no locale.
    appTexts[id] = text
}

/**
 * Sets the `null`able [text] as the app text for [id] in the card holder locale.
 */
@Deprecated("")
operator fun TransactionRequestOptions.set(id: Int, text: String?) {
    // Strings are always stored against a locale, so the card holder locale is used here.
    appTexts[id, cardHolderLocale] = text
}

/**
 * Sets the `null`able [text] resource as the app text for [id] in the given [locale].
 */
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, @StringRes text: Int?) {
    appTexts[id, locale] = text
}

/**
 * Sets the `null`able [text] as the app text for [id] in the given [locale].
 */
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, text: String?) {
    appTexts[id, locale] = text
}

/**
 * Sets the title and text of [titleAndText] for [id], each being a string, a string resource or `null`.
 * Strings without a [locale] are set for the card holder locale.
 */
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, titleAndText: Pair<Any?, Any?>) {
    val (title, text) = titleAndText
    when {
        title is String && locale != null -> appTitles[id, locale] = title
        // A string title without a locale is stored under the card holder locale, while a resource
        // without a locale goes to the locale-less entry.
        title is String && locale == null -> appTitles[id, cardHolderLocale] = title
        title is Int && locale != null -> appTitles[id, locale] = title
        title is Int && locale == null -> appTitles[id] = title
        // Any other non-null title type throws before the text is looked at, so nothing from the
        // pair is applied. A null title clears the locale-less title whatever locale was passed.
        title != null -> throw IllegalArgumentException("$locale: title !~ $title")
        else -> appTitles[id] = null
    }
    when {
        text is String && locale != null -> appTexts[id, locale] = text
        // Texts follow the same split: strings always get a locale, resources only when one is
        // given.
        text is String && locale == null -> appTexts[id, cardHolderLocale] = text
        text is Int && locale != null -> appTexts[id, locale] = text
        text is Int && locale == null -> appTexts[id] = text
        // A bad text throws after the title above has already been written, so that title change
        // stays in place.
        text != null -> throw IllegalArgumentException("$locale: text !~ $text")
        else -> appTexts[id] = null
    }
}

/**
 * Sets the title and text of [titleAndText] for [id] without a specific locale.
 */
operator fun TransactionRequestOptions.set(id: Int, titleAndText: Pair<Any?, Any?>) {
    set(id, null, titleAndText)
}

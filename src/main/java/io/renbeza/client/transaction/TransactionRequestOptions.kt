package io.renbeza.client.transaction

import androidx.annotation.StringRes
import io.renbeza.client.LocalisedTexts
import io.renbeza.client.OutputType
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Country
import java.util.Locale

interface TransactionRequestOptions : RequestOptions {

    /**
     * Register an application [text] string resource with a numeric [id].
     */
    @Deprecated("Use the set operator instead")
    fun setAppText(id: Int, @StringRes text: Int?): TransactionRequestOptions

    /**
     * Register an application [text] with a numeric [id] for the [cardHolderLocale].
     */
    @Deprecated("Use the set operator instead")
    fun setAppText(id: Int, text: String?): TransactionRequestOptions {
        // cardHolderLocale is read at call time; when it is null, null is passed on as the locale.
        return setAppText(id, text, cardHolderLocale)
    }

    /**
     * Register an application [text] with a numeric [id] for the given [locale].
     */
    @Deprecated("Use the set operator instead")
    fun setAppText(id: Int, text: String?, locale: Locale?): TransactionRequestOptions

    /**
     * Register an application [title] string resource with a numeric [id].
     */
    @Deprecated("Use the set operator instead")
    fun setAppTitle(id: Int, @StringRes title: Int?): TransactionRequestOptions

    /**
     * Register an application [title] with a numeric [id] for the [cardHolderLocale].
     */
    @Deprecated("Use the set operator instead")
    fun setAppTitle(id: Int, title: String?): TransactionRequestOptions {
        // Same as setAppText: the cardholder locale at call time, possibly null, is used.
        return setAppTitle(id, title, cardHolderLocale)
    }

    /**
     * Register an application [title] with a numeric [id] for the given [locale].
     */
    @Deprecated("Use the set operator instead")
    fun setAppTitle(id: Int, title: String?, locale: Locale?): TransactionRequestOptions

    /**
     * Whether amounts are formatted with ISO 4217 codes rather than currency symbols.
     */
    var amountIsoCodes: Boolean?

    /**
     * Locale of the cardholder.
     */
    var cardHolderLocale: Locale?

    /**
     * Sets the [cardHolderLocale] from a [Locale] or a country code, optionally also as app and POS locale.
     */
    fun cardHolderLocale(countryCode: Any?, appLocale: Boolean = true, posLocale: Boolean? = null) {
        // a Locale is used as is, anything else is looked up as a country
        val locale = countryCode as? Locale ?: Country.get(countryCode)?.locale()
        // This is assigned even when the country lookup fails, so an unknown code clears
        // cardHolderLocale to null.
        cardHolderLocale = locale
        // appLocale defaults to true, so the app locale follows the cardholder locale unless the
        // caller opts out.
        if (appLocale) {
            this.appLocale = locale
        }
        // Only an explicit true updates posLocale; the null default and false leave it as it was.
        if (posLocale == true) {
            this.posLocale = locale
        }
    }

    /**
     * Uses the defaults of cardHolderLocale, so the app locale is updated and the POS locale is
     * not.
     */
    fun setCardHolderLocale(countryCode: Any?) {
        cardHolderLocale(countryCode)
    }

    fun setCardHolderLocale(countryCode: Any?, appLocale: Boolean) {
        cardHolderLocale(countryCode, appLocale)
    }

    /**
     * posLocale is non-null here, so false behaves like the null default.
     */
    fun setCardHolderLocale(countryCode: Any?, appLocale: Boolean, posLocale: Boolean) {
        cardHolderLocale(countryCode, appLocale, posLocale)
    }

    /**
     * Whether the cardholder is asked to select a card.
     */
    var cardSelection: Boolean?

    /**
     * Receipt [Tier] of the transaction.
     */
    var receipt: Tier?

    @Deprecated("Use [setAppText(id, text)]", ReplaceWith("setAppText(id, text)"))
    fun appText(id: Int, @StringRes text: Int?): TransactionRequestOptions {
        return setAppText(id, text)
    }

    /**
     * The default locale is cardHolderLocale as it stands at each call, not when the options were
     * created.
     */
    @Deprecated("Use [setAppText(id, text, locale)]", ReplaceWith("setAppText(id, text, locale)"))
    fun appText(id: Int, text: String?, locale: Locale? = cardHolderLocale): TransactionRequestOptions {
        return setAppText(id, text, locale)
    }

    var appText: String?

    /**
     * Texts registered with [setAppText].
     */
    val appTexts: LocalisedTexts

    @Deprecated("Use [setAppTitle(id, title)]", ReplaceWith("setAppTitle(id, title)"))
    fun appTitle(id: Int, @StringRes title: Int?): TransactionRequestOptions {
        return setAppTitle(id, title)
    }

    @Deprecated("Use [setAppTitle(id, text, locale)]", ReplaceWith("setAppTitle(id, title, locale)"))
    fun appTitle(id: Int, title: String?, locale: Locale? = cardHolderLocale): TransactionRequestOptions {
        return setAppTitle(id, title, locale)
    }

    var appTitle: String?

    /**
     * Titles registered with [setAppTitle].
     */
    val appTitles: LocalisedTexts

    /**
     * Application Identifiers of the EMV applications to use, ordered by priority.
     */
    var applicationIds: Collection<Aid>

    /**
     * Batch the transaction of this request belongs to.
     */
    var batchType: BatchType?

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}

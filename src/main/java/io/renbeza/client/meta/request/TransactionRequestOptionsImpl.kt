/*
 * Holds the transaction-specific request options on top of the shared request options, guarding
 * each value with the shared lock state so that, once the lock level is raised, a setter may only
 * repeat the current value. The card holder locale resolves against a fallback locale, and the
 * localised titles and texts live in stores created lazily on first access. The companion
 * Formatter renders the options as a bundle, CSV, JSON or formatted string; every output writes
 * the base request fields first and then the transaction fields. lock() raises the level and can
 * hand back a copy built through copyTo.
 */
package io.renbeza.client.meta.request

import android.app.Application
import android.os.PersistableBundle

import androidx.annotation.StringRes

import io.renbeza.client.LocalisedTexts
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.LocalisedTextStore
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.util.ObjectFormatter
import io.renbeza.client.transaction.TransactionRequestOptions

import java.util.Collections
import java.util.Locale

open class TransactionRequestOptionsImpl(

  private val application: Application,
  private val supportedLocales: Set<Locale>,
  private val defaultPosLocale: Locale?,

  requestId: MessageEnvelope,

  private val log: Log2? = null

) : RequestOptionsImpl(requestId, log), TransactionRequestOptions {

  /**
   * Raw card holder locale; the public getter falls back to fallbackLocale whenever this is null
   * or equal to it.
   */
  private var cardHolderLocaleValue: Locale? = null
  /**
   * Kept as an unmodifiable set by the applicationIds setter, so duplicates are dropped on
   * assignment.
   */
  private var applicationIdsValue: Collection<Aid> = emptySet()
  private var cardSelectionValue: Boolean? = null
  private var batchTypeValue: BatchType? = null
  private var amountIsoCodesValue: Boolean? = null
  /**
   * Null means unset; the receipt getter then reports Tier.REMOTE instead of null.
   */
  private var receiptValue: Tier? = null
  private var fallbackLocale: Locale? = null
  /**
   * Null until titlesStore() first runs; peekAppTitles() reads it without creating it.
   */
  private var appTitlesStore: LocalisedTextStore? = null
  private var appTextsStore: LocalisedTextStore? = null

  /**
   * Writes the field directly, skipping the lock check that the cardHolderLocale setter applies.
   */
  fun storeCardHolderLocale(value: Locale?) {
    cardHolderLocaleValue = value
  }

  fun storeAppLocale(value: Locale?) {
    fallbackLocale = value
  }

  /**
   * Reads under the lock but never creates the store, so the formatters can describe an instance
   * without allocating empty stores.
   */
  internal fun peekAppTitles(): LocalisedTextStore? {
    return synchronized(lockState()) { appTitlesStore }
  }

  internal fun peekAppTexts(): LocalisedTextStore? {
    return synchronized(lockState()) { appTextsStore }
  }

  override fun csv(alternate: Boolean, index: Int?): String {
    return Formatter.describeIndexed(this, alternate, index)
  }

  override fun bundle(alternate: Boolean): PersistableBundle {
    return Formatter.toBundle(this, alternate)
  }

  override fun json(alternate: Boolean): String {
    return Formatter.toShortString(this, alternate)
  }

  /** The fields of the request options followed by those of the transaction. */
  override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
    // The base class appends its fields first, and the transaction fields follow on the same
    // builder.
    return Formatter.appendTo(super.appendTo(builder, alternate, index), this, alternate, index)
  }

  override fun shortString(): String {
    return Formatter.toDisplayString(this)
  }

  override fun describe(alternate: Boolean): String {
    return Formatter.toDetailedString(this, alternate)
  }

  override fun copyTo(options: RequestOptionsImpl): TransactionRequestOptionsImpl {
    // The target's setters run, so its own lock level decides whether each copied value is
    // accepted. Only values that are set, or stores that are non-empty, are carried over. The
    // stores are merged rather than replaced, so entries already in the target survive unless
    // overwritten.
    val impl = super.copyTo(options) as TransactionRequestOptionsImpl
    if (applicationIds.isNotEmpty()) impl.applicationIds = applicationIds
    if (cardSelection != null) impl.cardSelection = cardSelection
    if (receipt != null) impl.receipt = receipt
    // Copies only a locale that differs from this instance's fallback, because the override
    // returns null when the two are equal.
    if (cardHolderLocaleOverride() != null) impl.cardHolderLocaleValue = cardHolderLocaleOverride()
    if (fallbackLocale != null) impl.fallbackLocale = fallbackLocale
    if (amountIsoCodes != null) impl.amountIsoCodes = amountIsoCodes
    if (appTitlesStore?.isEmpty() == false) impl.titlesStore().mergeFrom(titlesStore())
    if (appTextsStore?.isEmpty() == false) impl.textsStore().mergeFrom(textsStore())
    if (batchType != null) impl.batchType = batchType
    return impl
  }

  override fun lock(level: Int, copy: Boolean): TransactionRequestOptionsImpl {
    // The level is raised before any copy is made, so this instance is locked whether the copy or
    // the instance itself is returned.
    lockState().raiseLevel(level)
    if (copy) {
      // The fresh instance has no log and empty fields, so the copy carries only what copyTo
      // transfers.
      return copyTo(TransactionRequestOptionsImpl(application, supportedLocales, defaultPosLocale, id))
    } else {
      return this
    }
  }

  /** The explicitly set card holder locale, or `null` when it equals the fallback locale. */
  fun cardHolderLocaleOverride(): Locale? {
    // For example, if both are Locale.GERMAN this returns null, and the getter then yields the
    // fallback locale anyway.
    return if (cardHolderLocaleValue == fallbackLocale) null else cardHolderLocaleValue
  }

  fun getAppLocale2(): Locale? = fallbackLocale

  /** Logs a warning when a deprecated single-text option is used with a value. */
  private fun logDeprecated(name: String, value: String?) {
    val logger = log
    // Level 5 is checked before any message is built, so nothing is formatted when that level is
    // off or the value is null.
    if (logger != null && value != null && logger.isEnabled(5)) {
      val message: LogMessage? = try {
        logger.message("Request option is deprecated: '%s' = %s", name, value)
      } catch (e: Throwable) {
        null
      }
      if (message != null) {
        logger.log(5, message)
      }
    }
  }

  @Deprecated("")
  override var appText: String?
    get() {
      // The deprecated single text maps to id 100 in the current card holder locale, so its result
      // changes with that locale.
      val res = appTexts[100, cardHolderLocale]
      logDeprecated("appText", res)
      return res
    }
    set(value) {
      val texts = appTexts
      val locale = cardHolderLocale
      logDeprecated("appText", value)
      texts[100, locale] = value
    }

  @Deprecated("")
  override var appTitle: String?
    get() {
      val res = appTitles[100, cardHolderLocale]
      logDeprecated("appTitle", res)
      return res
    }
    set(value) {
      val titles = appTitles
      val locale = cardHolderLocale
      logDeprecated("appTitle", value)
      // Writes id 100 for the locale that is current at the time of the call; a later locale
      // change does not move the entry.
      titles[100, locale] = value
    }

  @Suppress("OverridingDeprecatedMember")
  override fun setAppText(id: Int, @StringRes textResId: Int?): TransactionRequestOptionsImpl {
    // Sets a resource id for the entry, with no locale.
    appTexts[id] = textResId
    return this
  }

  @Suppress("OverridingDeprecatedMember")
  override fun setAppText(id: Int, text: String?, locale: Locale?): TransactionRequestOptionsImpl {
    appTexts[id, locale] = text
    return this
  }

  @Suppress("OverridingDeprecatedMember")
  override fun setAppTitle(id: Int, @StringRes titleResId: Int?): TransactionRequestOptionsImpl {
    appTitles[id] = titleResId
    return this
  }

  @Suppress("OverridingDeprecatedMember")
  override fun setAppTitle(id: Int, title: String?, locale: Locale?): TransactionRequestOptionsImpl {
    appTitles[id, locale] = title
    return this
  }

  override var cardHolderLocale: Locale?
    get() = synchronized(lockState()) { cardHolderLocaleOverride() ?: fallbackLocale }
    set(value) {
      val lock = lockState()
      val oldVal = cardHolderLocaleOverride()
      synchronized(lock) {
        // This locale stays writable up to level 1, one level longer than most options, which stop
        // at level 0.
        if (lock.get() <= 1) {
          cardHolderLocaleValue = value
          return
        }
        // Both sides resolve null to fallbackLocale before comparing. So when the stored value is
        // null, setting null or the fallback itself is accepted, and any other locale raises
        // failure 310/240.
        if ((value ?: fallbackLocale) != (oldVal ?: fallbackLocale)) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  override var applicationIds: Collection<Aid>
    get() = synchronized(lockState()) { applicationIdsValue }
    set(value) {
      val lock = lockState()
      val oldVal = applicationIdsValue
      synchronized(lock) {
        if (lock.get() <= 0) {
          // A defensive unmodifiable copy is stored, so later changes to the caller's collection
          // do not leak in.
          applicationIdsValue = Collections.unmodifiableSet(value.toSet())
          return
        }
        // Once locked, assigning an equal collection is a no-op and any other value raises;
        // equality follows the Collection's own equals.
        if (value != oldVal) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  override var cardSelection: Boolean?
    get() = synchronized(lockState()) { cardSelectionValue }
    set(value) {
      val lock = lockState()
      val oldVal = cardSelectionValue
      synchronized(lock) {
        // Writable only at level 0; after that only the current value may be assigned again.
        if (lock.get() <= 0) {
          cardSelectionValue = value
          return
        }
        if (value != oldVal) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  override var batchType: BatchType?
    get() = synchronized(lockState()) { batchTypeValue }
    set(value) {
      val lock = lockState()
      val oldVal = batchTypeValue
      synchronized(lock) {
        if (lock.get() <= 0) {
          batchTypeValue = value
          return
        }
        if (value != oldVal) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  override var amountIsoCodes: Boolean?
    get() = synchronized(lockState()) { amountIsoCodesValue }
    set(value) {
      val lock = lockState()
      val oldVal = amountIsoCodesValue
      synchronized(lock) {
        // Like the card holder locale, this option stays writable through level 1.
        if (lock.get() <= 1) {
          amountIsoCodesValue = value
          return
        }
        if (value != oldVal) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  override var receipt: Tier?
    get() = synchronized(lockState()) { receiptValue ?: Tier.REMOTE }
    set(value) {
      val lock = lockState()
      val oldVal = receiptValue
      synchronized(lock) {
        // Compares against the raw field rather than the defaulted getter, so assigning
        // Tier.REMOTE to an unset receipt is rejected once locked.
        if (lock.get() <= 0) {
          receiptValue = value
          return
        }
        if (value != oldVal) {
          ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $oldVal")
              .raiseFailureException()
        }
      }
    }

  /**
   * Accessing this property creates the store if it does not exist yet; use peekAppTitles() to
   * avoid that.
   */
  override val appTitles: LocalisedTexts
    get() = titlesStore()

  override val appTexts: LocalisedTexts
    get() = textsStore()

  /**
   * Creation happens inside the lock, so concurrent callers receive the same instance. The store
   * also receives the same lock state object.
   */
  private fun titlesStore(): LocalisedTextStore = synchronized(lockState()) {
      appTitlesStore
          ?: LocalisedTextStore(application, supportedLocales, defaultPosLocale, lockState(), 128)
              .also { appTitlesStore = it }
    }

  /**
   * Same lazy, lock-guarded creation as titlesStore(), with 256 where titlesStore passes 128.
   */
  private fun textsStore(): LocalisedTextStore = synchronized(lockState()) {
      appTextsStore
          ?: LocalisedTextStore(application, supportedLocales, defaultPosLocale, lockState(), 256)
              .also { appTextsStore = it }
    }

  companion object Formatter {

    fun toBundle(options: TransactionRequestOptionsImpl, revealed: Boolean): PersistableBundle {
      return options.appendTo(BundleOutput(), revealed, null).build()
    }

    /**
     * The column index goes both to the CSV builder and to appendTo.
     */
    fun describeIndexed(options: TransactionRequestOptionsImpl, revealed: Boolean, columnIndex: Int?): String {
      return options.appendTo(CsvOutput(index = columnIndex), revealed, columnIndex).build()
    }

    fun toShortString(options: TransactionRequestOptionsImpl, revealed: Boolean): String {
      return options.appendTo(JsonOutput(), revealed, null).build()
    }

    fun toDisplayString(options: TransactionRequestOptionsImpl): String {
      // Only the compatibility and switch-back timeout fields are formatted here.
      return ObjectFormatter.format(options, "TransactionRequestOptions", options.compatibility, options.switchBackTimeout)
    }

    fun toDetailedString(options: TransactionRequestOptionsImpl, revealed: Boolean): String {
      // With revealed true this returns the short display form; only revealed false lists every
      // transaction field.
      return if (revealed) {
        toDisplayString(options)
      } else {
        ObjectFormatter.format(
            options,
            "TransactionRequestOptions",
            options.compatibility,
            options.switchBackTimeout,
            options.appLocale,
            options.cardHolderLocale,
            options.applicationIds,
            options.cardSelection,
            options.batchType,
            options.receipt,
            options.activityToResume?.className,
            options.peekAppTitles(),
            options.peekAppTexts(),
            options.posData
        )
      }
    }

    /**
     * Uses the peek accessors so that building output never creates empty text stores. Only the
     * two text maps receive the revealed flag as alternate.
     */
    fun <T> appendTo(builder: OutputBuilder<T>, options: TransactionRequestOptionsImpl, revealed: Boolean, columnIndex: Int? = null): OutputBuilder<T> {
      return builder
          .add("cardHolderLocale", options.cardHolderLocale)
          .add("applicationIds", options.applicationIds)
          .add("cardSelection", options.cardSelection)
          .add("batchType", options.batchType)
          .add("amountIsoCodes", options.amountIsoCodes)
          .add("appTitles", options.peekAppTitles()?.getLocaleTexts(), alternate = revealed)
          .add("appTexts", options.peekAppTexts()?.getLocaleTexts(), alternate = revealed)
    }
  }
}
